/*
 * Activity contract for editing one WebUI theme: it holds the theme being edited and reports or
 * sets whether that theme has been modified.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.activity.shared.Activity;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;

public interface IWebUIThemeActivity extends Activity {
	
	IWebUITheme getWebUITheme();
	
	void setWebUITheme(IWebUITheme webUiTheme);
	
	boolean isWebUIThemeModified();
	
	void setWebUIThemeModified(boolean isWebThemeModified);

}
