package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.preferenses.user.UserPrefUtil;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

/**
 * Controller to be used for configuring the default user preferences.  This is a thin controller that does minimal
 * logic and delegates the work to {@link UserPrefUtil}.
 */
public class AdminPreferences extends AbstractAdminWizardPage  
{
  /** Title that will be displayed at the top of the page. The page is indented. */
  public static final String ADMIN_PREFERENCE_TITLE = " Preferences";

  
  /**
   * Created in doInit. Print, page load and header output all delegate to it, so doInit must run
   * before them.
   */
  private UserPrefUtil userPrefUtil;
  
   
  @Override
  public boolean hasEmDash() {   // prefix the title with a long dash
    return true; 
  }

  @Override
  public String getPageTitle() {
    return ADMIN_PREFERENCE_TITLE; 
  }
  
  @Override
  protected boolean isIndent() {
    return true; 
  }

  @Override
  public IconImage getIcon() {
    return null;
  }

  @Override
  public String getHelpContextToken() {
    return "ws-user-prefs";   
  }

  
  @Override
  public void doInit() {
    super.doInit();
    
    userPrefUtil = new UserPrefUtil(this, true);
    // The helper's own init runs before createPreferences builds the form on top of it.
    userPrefUtil.doInit();
    userPrefUtil.createPreferences();   // start making the form
  }  
  
  
  @Override
  public void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
    userPrefUtil.print(out);
  }
  
  
  @Override
  public Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
    // The form-fill result is passed through unchanged; the helper decides what to save.
    userPrefUtil.doPageLoad(fillFormSuccessful);
    return null; 
  }
  
  
  @Override
  public void emitPageSpecificHeaders(HtmlWriter out)  throws IOException {
    userPrefUtil.emitPageSpecificHeaders(out); 
  }
}
