/*
 * Duration type whose numbers are whole seconds; they are scaled to milliseconds and then rendered
 * by the millisecond type. Dates are turned into elapsed milliseconds here.
 */
package com.welvitro.metadata;

import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Properties;

public class DataTypeDurationSecs extends DataTypeDuration {

	public String getTitle() {
		return "Duration (s)";
	}
	
	public String getDescription() {
		return "Duration in seconds.";
	}

	public String getAsText(Object obj) {
		return super.getAsText(toMs(obj));
	}

	public String getAsXml(Object obj, Properties attributes) {
		return super.getAsXml(toMs(obj), attributes);
	}

	/**
	 * Example: 90 becomes 90000, which renders as "00:01:30". A date becomes milliseconds elapsed
	 * until now, and other values pass through unchanged.
	 */
	private Object toMs(Object seconds) {
		if (seconds instanceof Number) {
			return ((Number) seconds).longValue() * 1000L;
		} else if (seconds instanceof Date) {
			return UtcDateUtils.UTC().getTime() - ((Date) seconds).getTime();
		} else {
			return seconds;
		}
	}

} // End of class.
