/*
 * Contract between ScmPresenter and its widget: the presenter sets the title, the overlay state
 * and whether the toggle is enabled, and asks for one nested changelist view per changelist.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.scms;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.IChangelistView;

import java.util.Set;

public interface IScmView extends IsWidget
{
	void setPresenter(ScmPresenter presenter);

	void setScmTitle(String title);

	void setOverlay(boolean overlay);

	void setOverlayToggleEnabled(boolean enabled);

	IChangelistView insertChangelist(Set<Integer> ids);

	void removeChangelist(IChangelistView changelistView);
}
