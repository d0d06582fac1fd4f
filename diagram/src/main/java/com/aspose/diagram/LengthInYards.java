/*
 * Renders a length read from a byte buffer as text: the value rounded to four decimals, formatted,
 * then suffixed with YD.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

class LengthInYards extends LengthValue
{
	public LengthInYards(byte[] buf, int index) throws Exception
	{
		super(buf, index);
	}

	@Override
	public String toText(String... colorScheme)
	{
		double yard = ColorConverter.round(getValue(), 4);
		return StringHelper.format("{0}{1}", new Object[] { ColorConverter.formatDouble(yard), "YD" });
	}
}
