/*
 * Integer type: text parses with Integer.valueOf, so decimals or values outside the int range
 * yield the default. Display groups digits, e.g. 1234567 gives "1,234,567" in an English locale.
 * XML prints the same number ungrouped, as "1234567".
 */
package com.welvitro.metadata;

import java.text.DecimalFormat;
import java.util.Properties;

public class DataTypeInteger extends DataTypeBase {

	public String getTitle() {
		return "Integer";
	}
	
	public String getDescription() {
		return "Arbitrary integer data";
	}

	public Object convertFromString(String text, Object defaultValue) {
		if (text == null)
			return defaultValue;
		
		try {
			return Integer.valueOf(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String getAsText(Object obj) {
		synchronized(PRETTY_NUMBER_FORMAT) {
			return PRETTY_NUMBER_FORMAT.format(obj);
		}
	}
	
	public String getAsXml(Object obj, Properties attributes) {
		synchronized(CANONICAL_NUMBER_FORMAT) {
			return CANONICAL_NUMBER_FORMAT.format(obj);
		}
	}
	
	private static final DecimalFormat CANONICAL_NUMBER_FORMAT;
	static {
		CANONICAL_NUMBER_FORMAT = new DecimalFormat();
		CANONICAL_NUMBER_FORMAT.setGroupingUsed(false);
	}
	
	private static final DecimalFormat PRETTY_NUMBER_FORMAT;
	static {
		PRETTY_NUMBER_FORMAT = new DecimalFormat();
		PRETTY_NUMBER_FORMAT.setGroupingUsed(true);
	}

} // End of class.
