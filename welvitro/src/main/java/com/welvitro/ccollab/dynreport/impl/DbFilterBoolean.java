package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers exactly two fixed choices on one column. The names are display labels and the values are
 * string constants, so "true" and "false" are only labels and either value can be any code.
 */
public class DbFilterBoolean extends AbstractDbFilterChoices
{
	private final IDbColumn column;
	private final String trueName;
	private final String trueValue;
	private final String falseName;
	private final String falseValue;

	/**
	 * Constructor
	 * @param column the column to filter on
	 * @param trueName the true name, like "Passed"
	 * @param trueValue the int value to filter on, like "0" or "99"
	 * @param falseName the false name, like "Failed"
	 * @param falseValue the int value to filter on, like "1" or "7"
	 */
    public DbFilterBoolean( IDbColumn column, String trueName, String trueValue, String falseName, String falseValue)
    {
        super( column);
	    this.column = column;
	    this.trueName = trueName;
	    this.trueValue = trueValue;
	    this.falseName = falseName;
	    this.falseValue = falseValue;
    }

	@Override
	protected List<? extends AbstractFilterChoice> getDropDownItems(Engine engine)
	{
		// Order is fixed: the true choice is listed first, then the false choice.
		ArrayList<AbstractFilterChoice> result = new ArrayList<AbstractFilterChoice>( 2);
		result.add( new ConstantStringFilterChoice( column, trueName, trueValue));
		result.add( new ConstantStringFilterChoice( column, falseName, falseValue));

		return result;
	}
}
