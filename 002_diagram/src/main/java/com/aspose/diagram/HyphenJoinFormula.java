package com.aspose.diagram;

import com.aspose.diagram.system.core.StringUtil;

/**
 * Joins formula parts with a hyphen.
 */
class HyphenJoinFormula extends StringJoinRule
{
	@Override
	public String format(String... parts) 
	{
		// Only the first two parts are placed. For example, "A" and "B" give "A-B".
		return StringUtil.format("{0}-{1}", parts);
	}
}
