/*
 * Wires the help view to its presenter: the constructor sets the help link once, and bind and
 * unbind attach and detach the presenter from the view.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help;

import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.WebClientUtils;

/**
 * Presenter for the help actvivity, which is just a button...
 */
public class HelpPresenter
{
	private final IHelpView view;

	@Inject
	public HelpPresenter(final IHelpView view, IUnversionedClientSystemGlobals systemGlobals)
	{
		this.view = view;
		// Passes null as the first argument, with the system flag deciding whether the link
		// targets the in-product manual.
		this.view.setHelpLink(WebClientUtils.getUrlToHelpPage(null, systemGlobals.productSupportsInProductManual()));
	}

	public void bind()
	{
		view.setPresenter(this);
	}

	public IHelpView getView()
	{
		return view;
	}

	public void unbind()
	{
		// Clearing the reference lets the view drop its link to this presenter after unbind.
		view.setPresenter(null);
	}
}
