package com.welvitro.ccollab.datamodel.client;

/**
 * An item of a drop-down list: the value sent when it is chosen, the text shown, and a longer help
 * text (or null).
 */
public interface IDropDownItem
{
	String getValue();

	String getDisplayName();

	String getHelpText();
}
