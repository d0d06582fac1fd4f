package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help;

import com.google.gwt.resources.client.CssResource;

public interface IHelpStyle extends CssResource
{
	/**
	 * The yellow, green and red classes colour the Change, Add and Delete legend labels.
	 */
	public String labelYellow();
	public String labelGreen();
	public String labelRed();
	public String labelKey();
	public String labelAction();
	public String legendLabel();
}
