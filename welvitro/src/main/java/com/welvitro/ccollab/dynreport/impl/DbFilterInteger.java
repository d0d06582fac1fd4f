package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.InputIntegerFilter;

import org.owasp.esapi.ESAPI;

/**
 * This is a filter that can filter over a range of integers (low,high). This is not a mechanism to handle a bunch of
 * discrete values such as "passed,failed,skipped". Use DbFilterBoolean for that.
 */
public class DbFilterInteger extends AbstractDbFilterSingleColumn
{
    private final String units;
	private final InputIntegerFilter input;

    /**
     * @param column the column to filter over
     * @param minValue the minimum value for the range fields on this filter
     * @param units units are left off the column name so they can be displayed in a nicer manner. For example,
     *              have the column say "Duration" and the units say "seconds".
     */
    public DbFilterInteger(IDbColumn column, int minValue, String units) {
        super(column);
        this.units = units;
	    input = new InputIntegerFilter();
	    input.setName( getToken());
	    input.setMinValue( minValue);
	    // The units are HTML-encoded because they are stored as pre-encoded subtext.
	    if( units != null)
		    input.setEncodedSubtext( "in " + ESAPI.encoder().encodeForHTML( units));
    }

	@Override
	public InputIntegerFilter getFormInput(Engine engine)
	{
		input.setTitle( DataModelUtils.replaceCustomLabels( getTitle(), engine.getSystemGlobals()));
		return input;
	}

	@Override
	public boolean isFilterSpecified()
	{
		// Integer.MIN_VALUE and Integer.MAX_VALUE act as "no bound" markers, so a bound of exactly
		// either value is treated as unset.
		return input.getLow() > Integer.MIN_VALUE || input.getHigh() < Integer.MAX_VALUE;
	}

	/**
     * getHumanReadableValue will generate a human-readable sentence describing this filter.
     */
    @Override
    public String getHumanReadableValue( Engine engine)
    {
		final int low = input.getLow();
	    final int high = input.getHigh();
	    String result;

        if( low > Integer.MIN_VALUE)
        {
	        if( high < Integer.MAX_VALUE)
	        {
	            // Equal bounds read as "exactly", e.g. 5 and 5 gives "exactly 5".
	            if( low == high)
				    result = "exactly " + low;
	            else
		            result = "between " + low + " and " + high;
	        }
	        else result = "greater than " + low;
        }
	    else if( high < Integer.MAX_VALUE)
		    result = "less than " + high;
	    else result = "";

        // The units are HTML-encoded here too, e.g. "between 10 and 20 seconds".
        if( units != null)
		    return result + " " + ESAPI.encoder().encodeForHTML( units);
        return result;
    }

	/**
     * Generate SQL from the integer range using the specified dialect
     */
    @Override
    public String getSql(IDatabaseDialect dialect, Engine engine)
    {
        // Null means no condition is added.
        if( !isFilterSpecified())
            return null;

        final int low = input.getLow();
	    final int high = input.getHigh();
        final String fieldSql = getFieldSql(dialect, engine);

        StringBuilder sql = new StringBuilder(200);
        if( low > Integer.MIN_VALUE)
        {
	        if( high < Integer.MAX_VALUE)
	        {
	            // Equal bounds become "f=5"; otherwise both bounds are inclusive, e.g. "f BETWEEN
	            // 10 AND 20".
	            if( low == high)
		            sql.append(fieldSql).append("=").append(dialect.getIntegerConstant(low));
	            else
		            sql.append(fieldSql).append(" BETWEEN ").append( dialect.getIntegerConstant(low)).append(" AND ")
			            .append(dialect.getIntegerConstant(high));
	        }
	        else sql.append(fieldSql).append(">=").append(dialect.getIntegerConstant( low));
        }
	    else if( high < Integer.MAX_VALUE)
		    sql.append(fieldSql).append("<=").append( dialect.getIntegerConstant( high));

        return sql.toString();
    }
}
