/*
 * Floating-point type: text parses to a Double, display uses two grouped decimals and XML uses
 * four ungrouped decimals. Both formats are static and locked while in use.
 */
package com.welvitro.metadata;

import java.text.DecimalFormat;
import java.util.Properties;

public class DataTypeFloat extends DataTypeBase {

	public String getTitle() {
		return "Floating-Point Number";
	}
	
	public String getDescription() {
		return "Arbitrary floating-point number";
	}

	/**
	 * Any exception during parsing, such as malformed text, yields defaultValue.
	 */
	public Object convertFromString(String text, Object defaultValue) {
		if (text == null)
			return defaultValue;
		
		try {
			return new Double(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * DecimalFormat() takes the default locale's symbols; in an English locale 1234.5 gives
	 * "1,234.50".
	 */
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
	
	/**
	 * Canonical form with no grouping and exactly four decimals, e.g. 1234.5 gives "1234.5000".
	 */
	private static final DecimalFormat CANONICAL_NUMBER_FORMAT;
	static {
		CANONICAL_NUMBER_FORMAT = new DecimalFormat();
		CANONICAL_NUMBER_FORMAT.setGroupingUsed(false);
		CANONICAL_NUMBER_FORMAT.setMinimumFractionDigits(4);
		CANONICAL_NUMBER_FORMAT.setMaximumFractionDigits(4);
	}
	
	private static final DecimalFormat PRETTY_NUMBER_FORMAT;
	static {
		PRETTY_NUMBER_FORMAT = new DecimalFormat();
		PRETTY_NUMBER_FORMAT.setGroupingUsed(true);
		PRETTY_NUMBER_FORMAT.setMinimumFractionDigits(2);
		PRETTY_NUMBER_FORMAT.setMaximumFractionDigits(2);
	}

} // End of class.
