/*
 * Wraps a parsed CFF DICT mapping operator keys to operand lists.
 */
package com.aspose.diagram.support;

import java.util.ArrayList;
import java.util.HashMap;

public class CffTopDict
{
	public CffTopDict(HashMap dictionary)
	{
		dict = dictionary;
	}

	public ArrayList getCharset()
	{
		// DictParser keys the two-byte operator 12 30 as 1230; returns null when absent.
		return (ArrayList)dict.get(1230);
	}

	private HashMap dict = new HashMap();
}
