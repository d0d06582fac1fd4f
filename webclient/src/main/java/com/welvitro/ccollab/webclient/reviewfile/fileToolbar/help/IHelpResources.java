/*
 * Client bundle supplying the help CSS through the IHelpStyle interface.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help;

import com.google.gwt.resources.client.ClientBundle;

public interface IHelpResources extends ClientBundle
{
	/**
	 * Loads help.css and exposes its class names through IHelpStyle.
	 */
	@Source("help.css")
	public IHelpStyle style();	
}
