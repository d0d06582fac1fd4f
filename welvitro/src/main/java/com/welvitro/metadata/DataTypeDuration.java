/*
 * Renders a millisecond duration as hours, minutes and seconds, with a day count added at 24 hours
 * or more. A Date is treated as a starting point and rendered as the time elapsed since then,
 * measured when the method is called. Text cannot be converted back into a duration.
 */
package com.welvitro.metadata;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.UtcDateUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

public class DataTypeDuration extends DataTypeBase {

	public String getTitle() {
		return "Duration (ms)";
	}
	
	public String getDescription() {
		return "Time duration in milliseconds";
	}

	public Object convertFromString(String text, Object defaultValue) {
		throw new RuntimeException("not implemented: DataTypeDuration.convertFromString()");
	}

	/**
	 * Sub-second parts are dropped before splitting. Example: 90061000 ms gives 90061 s, so
	 * secs=1, mins=1 and hours=25; hours is then reduced to 1 and days to 1, giving "1d,
	 * 01:01:01". 3723000 ms gives "01:02:03".
	 */
	public String getAsText(Object obj) {
		if (obj instanceof Number) {
			long t = ((Number) obj).longValue();
			
			t /= 1000; // Ignore sub-second times
			long  secs = t % 60; t /= 60;
			long  mins = t % 60; t /= 60;
			long hours = t;
			String result;
			
			if (hours < 24) {
				// The MessageFormat objects are static and shared by all callers, so each use
				// locks them.
				synchronized (TIME_FORMAT) { result = TIME_FORMAT.format(new Object[]{hours, mins, secs}); }
				return result;
			} else {
				hours %= 24; t /= 24;
				long days = t;
				synchronized (DAY_FORMAT) { result = DAY_FORMAT.format(new Object[]{hours, mins, secs, days}); }
				return result;
			}
			
		} else if (obj instanceof Date) {
			// Interpret the date as a time point, return number of milliseconds since that time
			// at the time this method is being called.
			return getAsText(UtcDateUtils.UTC().getTime() - ((Date) obj).getTime());
		} else {
			return super.getAsText(obj);
		}
	}

	/**
	 * A number also sets a "seconds" attribute to its whole seconds, e.g. 90061000 gives "90061".
	 * A date recurses with its elapsed milliseconds, so it gets that attribute too.
	 */
	public String getAsXml(Object obj, Properties attributes) {
		if (obj instanceof Number) {
			long t = ((Number) obj).longValue();
			t /= 1000; // Ignore sub-second times
			attributes.setProperty("seconds", String.valueOf(t));
		}
		
		if (obj instanceof Date) {
			return getAsXml(UtcDateUtils.UTC().getTime() - ((Date) obj).getTime(), attributes);
		} else {
			return HtmlWriter.xmlEncode(getAsText(obj));
		}
	}
	
	private static final MessageFormat TIME_FORMAT = new MessageFormat("{0,number,00}:{1,number,00}:{2,number,00}"); 
	/**
	 * Days are argument 3, so hours, minutes and seconds keep positions 0 to 2 as in TIME_FORMAT.
	 */
	private static final MessageFormat DAY_FORMAT = new MessageFormat("{3}d, {0,number,00}:{1,number,00}:{2,number,00}"); 

} // End of class.
