/*
 * Activity contract for the theme list screen: it exposes the themes and handles adding, deleting,
 * saving and restoring the built-in set, plus change notifications for a theme, its title and its
 * description.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.activity.shared.Activity;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;

import java.util.List;

public interface IWebUIThemesActivity extends Activity {
	
	List<IWebUITheme> getWebUIThemes();
	
	void addWebUITheme(IWebUITheme webUiTheme);
	
	void saveWebUIThemes();
	
	void deleteWebUITheme(IWebUITheme webUiTheme);
	
	void restoreBuiltInWebUIThemes();
	
	void onWebUIThemeChanged(IWebUITheme webUiTheme);
	
	void onWebUIThemeTitleChanged(IWebUITheme webUiTheme, String title);
	
	void onWebUIThemeDescriptionChanged(IWebUITheme webUiTheme, String descrition);

}
