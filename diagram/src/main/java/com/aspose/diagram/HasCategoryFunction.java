/*
 * Builds a TypedNamedFunction named HASCATEGORY from the given bytes and start index.
 */
package com.aspose.diagram;

class HasCategoryFunction extends TypedNamedFunction
{
	public HasCategoryFunction(byte[] data, int startIndex) throws Exception
	{
		super(data, startIndex, "HASCATEGORY");
	}
}
