/*
 * NamedFunction subtype whose constructor fixes number 2 and name _MOD.
 */
package com.aspose.diagram;

class ModConstant extends NamedFunction
{

	public ModConstant()
	{
		super(2, "_MOD");
	}
}
