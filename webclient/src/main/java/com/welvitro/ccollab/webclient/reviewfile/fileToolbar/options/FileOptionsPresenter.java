/*
 * bind and unbind only clear the view. The presenter holds no other state, so both can be called
 * in any order or more than once.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options;

import com.google.inject.Inject;

/**
 * Presents the options of the open file. Its view starts empty when bound; the file view and the
 * diff view then add their options to it. Unbinding takes the options off again, so the widgets
 * of a closed diff are not kept.
 */
public class FileOptionsPresenter
{
	private final IFileOptionsView view;

	@Inject
	public FileOptionsPresenter(IFileOptionsView view)
	{
		this.view = view;
	}

	public void bind()
	{
		view.clear();
	}

	public void unbind()
	{
		view.clear();
	}

	public IFileOptionsView getView()
	{
		return view;
	}
}
