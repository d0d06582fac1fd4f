package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options;

import com.google.inject.ImplementedBy;
import com.google.gwt.user.client.ui.IsWidget;

/**
 * The options of the open file, shown in groups under a title each (e.g. "Text").
 */
@ImplementedBy(FileOptionsViewImpl.class)
public interface IFileOptionsView extends IsWidget
{
	/**
	 * Adds an option at the end of its group; the group is made on its first option.
	 */
	void addOption(String groupTitle, IsWidget option);

	/**
	 * Takes every option and group off the view.
	 */
	void clear();
}
