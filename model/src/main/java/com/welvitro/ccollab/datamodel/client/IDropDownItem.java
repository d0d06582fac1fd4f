/*
 * Describes one choice of a list or radio group by value, caption and help text.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * One choice of a drop-down list or radio group: the value the form submits, the caption shown
 * and a longer help text.
 */
public interface IDropDownItem
{
	/**
	 * What the form submits, as opposed to the caption shown.
	 */
	String getValue();

	String getDisplayName();

	/**
	 * @return the help text of this choice, or null when it has none.
	 */
	String getHelpText();
}
