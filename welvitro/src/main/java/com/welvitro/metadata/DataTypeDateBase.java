/*
 * Shared parsing and rendering for date types; each subclass supplies a title, a description and
 * two DateFormats. Text parses with the plain format, and a Date value renders with the plain
 * format for text or the XML format for XML. A Number value is passed to UtcDateUtils.UTC and the
 * result goes down the same path.
 */
package com.welvitro.metadata;

import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.owasp.esapi.ESAPI;

public abstract class DataTypeDateBase extends DataTypeBase {

    public abstract String getTitle();
    
    public abstract String getDescription();
    
    public abstract DateFormat getDateFormat();
    
    public abstract DateFormat getDateFormatXml();

    
	/**
	 * Null or empty text and unparsable text all yield defaultValue. DateFormat.parse(String)
	 * reads from the start and may accept text with trailing characters.
	 */
	public Object convertFromString(String text, Object defaultValue) {		
		if (text == null || text.length() == 0)
			return defaultValue;
		
		try {
			return getDateFormat().parse(text);
		} catch (ParseException e) { 
			return defaultValue;
		}
	}
	
	public String getAsText(Object obj) {
		if (obj instanceof Date) {
			return getDateFormat().format(obj);
		} else if (obj instanceof Number) {
			return getAsText(UtcDateUtils.UTC(((Number) obj).longValue()));
		} else {
			// show empty string if not a date; this lets us handle invalid meta-data values (default to empty string)
			return ObjectUtils.toString(obj, "");
		}
	}
	
	/**
	 * Values that are neither dates nor numbers become getAsText's string, "" for null,
	 * HTML-encoded through ESAPI.
	 */
	public String getAsXml(Object obj, Properties attributes) {
		if (obj instanceof Date) {
			return getDateFormatXml().format(obj);
		} else if (obj instanceof Number) {
			return getAsXml(UtcDateUtils.UTC(((Number) obj).longValue()), attributes);
		} else {
			return ESAPI.encoder().encodeForHTML(getAsText(obj));
		}
	}

} // End of class.
