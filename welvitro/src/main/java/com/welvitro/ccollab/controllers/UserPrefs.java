/*
 * Builds the current user's preferences page by delegating setup, header output, page-load
 * handling and printing to a UserPrefUtil, and adds theme-based CSS for the tab strip, panel
 * bodies and description text. doInit creates that helper, so it must run before getPageTitle,
 * emitPageSpecificHeaders, doPageLoad or print, because each of them dereferences it.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.preferenses.user.UserPrefUtil;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public class UserPrefs extends ReviewPageController{
	/**
	 * Stays null until doInit; only getIcon, getHelpContextToken and printThemeStyles work without
	 * it.
	 */
	private UserPrefUtil userPrefUtil;	
	
	@Override
	public String getPageTitle() {
		// Building the title also re-runs the helper's doInit, which relies on doInit having
		// already created the helper.
		userPrefUtil.doInit();
		return "Preferences for " + getCurrentUser().getDisplayName();
	}
	
	@Override
	public IconImage getIcon() {
	  return IconImage.PREFERENCES;
	}	
	
	@Override
	public String getHelpContextToken() {
	  return "ws-user-prefs";	  
	}
		  
 	public void printThemeStyles(HtmlWriter out) throws IOException {
	    // Base theme styles are written first, so the rules below override them; with no theme,
	    // only the base styles appear.
	    super.printThemeStyles(out);
	    IWebUITheme webUITheme = getCurrentUserTheme();
	    if (webUITheme == null) return;

	    String inactiveTabTextColor = webUITheme.getWindowParts().getTabInactiveTextColor();
	    String inactiveTabBackgroundColor = webUITheme.getWindowParts().getTabInactiveBackgroundColor();
	    String activeTabTextColor = webUITheme.getWindowParts().getTabTextColor();
	    String activeTabBackgroundColor = webUITheme.getWindowParts().getTabBackgroundColor();
	    
	    String tableBackgroundColor = webUITheme.getSectionParts().getBackgroundColor();
	    String tableBorderColor = webUITheme.getGridParts().getLineColor();

	    String textDescriptionColor = webUITheme.getWindowParts().getDescriptionTextColor();
	    String textDescriptionFontSize = webUITheme.getWindowParts().getDescriptionTextFontSize();	    
	    	    
	    out.println("<style type=\"text/css\">");
	    // Panel bodies take the section background and tab bodies the grid line colour. Inactive
	    // and active tabs each get their own text and background colours.
	    out.println(".x-panel-body { background : " + tableBackgroundColor + "; }");
	    out.println(".x-tab-panel-body { border-color : " + tableBorderColor + "; }");
	    out.println(".x-tab-strip span.x-tab-strip-text { background : " + inactiveTabBackgroundColor + "; color : " + inactiveTabTextColor + ";}");
	    out.println(".x-tab-strip-active span.x-tab-strip-text { background : " + activeTabBackgroundColor + "; color : " + activeTabTextColor + ";}");
	    
	    // Description text inside PromptTable cells takes the theme's description colour and font
	    // size.
	    out.println("TABLE.PromptTable TD .Description { color : " + textDescriptionColor + "; font-size : " + textDescriptionFontSize + ";} ");
	    
	    out.println("</style>");	    
	 }
	
	public void doInit() {
	   super.doInit();
	   userPrefUtil = new UserPrefUtil(this, false);
	   // The helper is initialised before createPreferences builds the preference inputs.
	   userPrefUtil.doInit();
	   userPrefUtil.createPreferences();
	}
	
	public void emitPageSpecificHeaders(HtmlWriter out) throws IOException {
		userPrefUtil.emitPageSpecificHeaders(out);
	}	
	
	public Controller doPageLoad(boolean fillFormSuccessful) {
		Controller redirect = super.doPageLoad(fillFormSuccessful);
    	// A base-class redirect wins; otherwise the helper processes the submitted form, and the
    	// page always stays.
    	if (redirect != null) return redirect;
    	
	    userPrefUtil.doPageLoad(fillFormSuccessful);
		    	
    	return null;
	}
		
	public void print(HtmlWriter out) throws IOException {
		userPrefUtil.print(out);
	}	
}
