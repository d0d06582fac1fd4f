/*
 * Column that renders date and time values through its own DataTypeDateTime, built once in the
 * constructor from a time zone and, optionally, a DateFormats value. Because getDataType returns
 * that instance, DataColumn's text, HTML and XML paths all format in the given zone. The User
 * constructor takes the zone from that user.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.metadata.DataTypeDateTime;
import com.welvitro.metadata.IDataType;
import com.welvitro.util.DateFormats;

import java.util.TimeZone;

/**
 * DataColumn for DateTime values
 *
 */
public class DataColumnDateTime extends DataColumn {

    /**
     * Final and set by every constructor, so each column keeps the zone and format it was created
     * with.
     */
    private final DataTypeDateTime dataType;

    /**
     * Add a Column for DateTime Client values
     *
     * @param title  Title for the Column
     * @param timezone  timezone to use when rendering
     */
    public DataColumnDateTime(String title, TimeZone timezone) {
        super(title);

        dataType = new DataTypeDateTime(timezone);
    }

    /**
     * Add a Column for DateTime Client values
     *
     * @param title  Title for the Column
     * @param timezone  timezone to use when rendering
     * @param dateFormat displays the Column using this date format
     */
    public DataColumnDateTime(String title, TimeZone timezone, DateFormats dateFormat) {
        super(title);

        dataType = new DataTypeDateTime(timezone, dateFormat);
    }

    /**
     * Add a column for DateTime values rendered in the timezone of the given user
     * @param title Title for the column
     * @param userForTimezone user to get the timezone from
     */
    public DataColumnDateTime(String title, User userForTimezone) {
        // A null user throws NullPointerException here, before the column is built.
        this(title, userForTimezone.getTimeZone());
    }

    /**
     * DataType associated with the column is a DataTypeDateTime
     */
    @Override
    public IDataType getDataType() {
        return dataType;
    }

}
