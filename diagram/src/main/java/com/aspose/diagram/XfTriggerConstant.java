/*
 * NamedFunction subtype whose constructor fixes number 1 and name _XFTRIGGER.
 */
package com.aspose.diagram;

class XfTriggerConstant extends NamedFunction
{

	public XfTriggerConstant()
	{
		super(1, "_XFTRIGGER");
	}
}
