/*
 * Filters a report column by an optional date range entered in a date input. The constructor
 * creates the InputDateFilter in the given time zone and names it with the filter's token.
 * getFormInput refreshes its title, while isFilterSpecified, getHumanReadableValue and getSql all
 * read the current bounds from that same input. Subclasses can override the protected getters and
 * SQL hooks to change which bounds are used or how they render.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.InputDateFilter;
import com.welvitro.util.DateFormats;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This generic date filter does nothing more than filter the server date.
 */
public class DbFilterDate extends AbstractDbFilterSingleColumn
{
	private final InputDateFilter input;

	/**
	 * Constructor
	 * @param column the field this filter will sort over
	 * @param timezone the timezone the date filter will use.
	 */
    public DbFilterDate(IDbColumn column, TimeZone timezone)
    {
        super(column);
	    input = new InputDateFilter( timezone);
	    input.setName( getToken());
    }

    @Override
    public InputDateFilter getFormInput( Engine engine)
    {
	    // The title is set on every call so that custom labels from the system globals are
	    // substituted with their current values.
	    input.setTitle( DataModelUtils.replaceCustomLabels( getTitle(), engine.getSystemGlobals()));
        return input;
    }

    @Override
    public boolean isFilterSpecified()
    {
        // Either bound alone is enough; when both are null the filter adds no condition.
        return input.getLow() != null || input.getHigh() != null;
    }

	/**
     * getHumanReadableValue will generate a human-readable sentence describing this filter.
     */
    @Override
    public String getHumanReadableValue(Engine engine)
    {
		Date lowDate = input.getLow();
		Date highDate = input.getHigh();
		// Dates are shown in the input's own time zone, so the sentence matches the zone the user
		// entered them in.
		DateFormat format = DateFormats.DATETIME_WITH_TZ.getFormat( input.getTimeZone());
		String low = lowDate == null ? null : format.format( lowDate);
		String high = highDate == null ? null : format.format( highDate);

	    if( low != null)
	    {
		    if( high != null)
		    {
			    // The bounds are compared as formatted text, so two dates that format identically
			    // read as "exactly" a single value.
			    if( low.equals( high))
				    return "exactly " + low;
			    return "between " + low + " and " + high;
		    }
		    return "greater than " + low;
	    }
	    if( high != null)
		    return "less than " + high;
	    return "";
    }

	/**
     * Generate SQL from dates using the specified dialect
     */
    @Override
    public String getSql(IDatabaseDialect dialect, Engine engine)
    {
        // Returning null means this filter adds no condition.
        if (!isFilterSpecified())
            return null;
	    final Date low = getLow();
	    final Date high = getHigh();
        final String fieldSql = super.getFieldSql(dialect, engine);

        StringBuilder sql = new StringBuilder(200);
        if (low != null) {
            // Both bounds are inclusive. With only a low bound the result is field>=low; with both
            // it is field>=low AND field<=high.
            sql.append(fieldSql).append(">=").append(getLowSql(dialect));
        }
        if (high != null) {
            if (sql.length() > 0) {
                sql.append(" AND ");
            }
            sql.append(fieldSql).append("<=").append(getHighSql(dialect));
        }

        return sql.toString();
    }

	protected Date getLow()
	{
		return input.getLow();
	}

	protected Date getHigh()
	{
		return input.getHigh();
	}

	protected String getLowSql(IDatabaseDialect dialect)
    {
        return dialect.getDateConstant(getLow());
    }

    protected String getHighSql(IDatabaseDialect dialect)
    {
        return dialect.getDateConstant(getHigh());
    }
}
