/*
 * Expression item that renders a tab reference as "Tabs." plus a letter prefix and an index. The
 * prefix comes from the byte at offset+6 and the one-based index from the int at offset+1.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.ByteUtil;

/**
 * Tabs Formula, formatted as "Tabs." followed by a letter prefix and the tab index.
 */
class TabsFormula extends ExpressionItem
{
	private byte[] data;
	private int offset;
	private ComplexFieldsFactory fieldsFactory;
		
	public TabsFormula(byte[] data, int offset, ComplexFieldsFactory fieldsFactory)
	{
		super(8);
	
		this.data = data;
		this.offset = offset;
		this.fieldsFactory = fieldsFactory;
	}	
	
	@Override
	public String toText(String... parameters) 
	{
		String prefix = getTabPrefix();
		// The stored index is zero-based, so a stored 0 prints as 1.
		int ix = ByteUtil.readInt(this.data, this.offset + 1) + 1;
		
		return StringHelper.format("Tabs.{0}{1}", new Object[] { prefix, Integer.valueOf(ix) });
	}

	private String getTabPrefix()
	{
		String result = "";
		int ix = (this.data[this.offset + 6] & 0xff);
	
		if (ix < TabPrefixTable.alphabet.letters.length)
		{
			result = Character.toString(TabPrefixTable.alphabet.letters[ix]);
		}
		else
		{
			// Past the alphabet the letter is repeated
			int remainder = (ix % TabPrefixTable.alphabet.letters.length);
			// With alphabet length L, a byte of 2L+1 gives remainder 1 and quotient 3, so
			// repeatLetters[1] appears three times.
			int quotient = (ix / TabPrefixTable.alphabet.letters.length) + 1;
			for (int i = 0; i < quotient; i++)
			{
				result += Character.toString(TabPrefixTable.alphabet.repeatLetters[remainder]);
			}
		}
	
		return result;
	}
}
