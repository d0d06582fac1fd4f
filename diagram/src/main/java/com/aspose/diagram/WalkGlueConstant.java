/*
 * NamedFunction subtype whose constructor fixes number 3 and name _WALKGLUE.
 */
package com.aspose.diagram;

class WalkGlueConstant extends NamedFunction
{

	public WalkGlueConstant()
	{
		super(3, "_WALKGLUE");
	}
}
