/*
 * View contract for the theme list screen, exposing the theme list widget, editable title and
 * description text, a slot that accepts one content widget, and the activity setter.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.HasText;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.webclient.admin.ui.ISettingsGroupView;

public interface IWebUIThemesView extends ISettingsGroupView {
	
	public CellList<IWebUITheme> getWebUIThemesList();
	
	public HasText getWebUIThemeTitle();
	
	public HasText getWebUIThemeDescription();
	
	public AcceptsOneWidget getContentWidget();
	
	public void setActivity(IWebUIThemesActivity activity);

}
