package com.welvitro.ccollab.datamodel.client.unversioned.impl;

/** A cell of a worksheet read from a spreadsheet file. */
public interface ICell
{
	/** The value of the cell as text (empty for an empty cell). */
	String getStringValue();
}
