/*
 * Builds a TypedNamedFunction named HYPERLINK from the given bytes and start index.
 */
package com.aspose.diagram;

class HyperlinkFunction extends TypedNamedFunction
{
	public HyperlinkFunction(byte[] data, int startIndex) throws Exception
	{
		super(data, startIndex, "HYPERLINK");
	}
}
