/*
 * Date-time type whose two formats are built once per instance from DateFormats entries for the
 * given time zone. Without explicit choices it uses DATETIME and DATETIME_XML, and every call on
 * the instance shares those two format objects.
 */
package com.welvitro.metadata;

import com.welvitro.util.DateFormats;

import java.text.DateFormat;
import java.util.TimeZone;

public class DataTypeDateTime extends DataTypeDateBase {
	private final DateFormat dateFormat;
	private final DateFormat dateFormatXml;

    public DataTypeDateTime(TimeZone timezone) {
        this(timezone, DateFormats.DATETIME, DateFormats.DATETIME_XML);
    }

    public DataTypeDateTime(TimeZone timezone, DateFormats plainFormat) {
       this(timezone, plainFormat, DateFormats.DATETIME_XML);
    }

    public DataTypeDateTime(TimeZone timezone, DateFormats plainFormat, DateFormats xmlFormat) {
        this.dateFormat = plainFormat.getFormat(timezone);
        this.dateFormatXml = xmlFormat.getFormat(timezone);
    }

    public String getTitle() {
        return "Date-Time";
    }

    public String getDescription() {
        return "Date and time";
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public DateFormat getDateFormatXml() {
        return dateFormatXml;
    }

} // End of class.
