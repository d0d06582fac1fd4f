package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

/**
 * Joins formula parts with a hyphen.
 */
class HyphenJoinFormula extends StringJoinRule
{
	@Override
	public String format(String... parts) 
	{
		// Only the first two parts are placed. For example, "A" and "B" give "A-B".
		return StringHelper.format("{0}-{1}", parts);
	}
}
