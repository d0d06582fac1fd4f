package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.ImplementedBy;

/**
 * Guice binds this interface to HelpViewImpl when no explicit binding is given.
 */
@ImplementedBy(HelpViewImpl.class)
public interface IHelpView extends IsWidget
{
	public void setPresenter(final HelpPresenter presenter);

	/**
	 * Sets the url for help link;
	 * @param url The url across the help link.
	 */
	void setHelpLink(String url);
}
