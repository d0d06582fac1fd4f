/*
 * View contract for search settings: it receives its activity and the loaded settings, and reports
 * whether the user has unapplied edits.
 */
package com.welvitro.ccollab.webclient.admin.ui.search;

import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.webclient.admin.ui.ISettingsGroupView;

public interface ISearchSettingsView extends ISettingsGroupView {

	void setActivity(ISearchSettingsActivity activity);
	
	void setSearchSettings(SearchSettings searchSettings);	
	
	boolean hasChangedSearchSettings();

}
