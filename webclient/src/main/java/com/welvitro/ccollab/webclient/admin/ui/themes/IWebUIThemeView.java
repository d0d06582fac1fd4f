/*
 * View contract holding one parts editor per theme element group, which the activity fills,
 * iterates to check changes, and clears.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.Iterator;

public interface IWebUIThemeView extends IsWidget {
	
	void addPartSettings(PartsEditor partSettings);
	
	Iterator<PartsEditor> iterator();
	
	void clearPartSettings();
	
	void setActivity(IWebUIThemeActivity activity);

}
