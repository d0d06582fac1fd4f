/*
 * Admin wizard page for editing a group. It hands its title, initialization, page-load handling,
 * printing and extra headers to a GroupUtils bound to this page.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public class AdminEditGroup extends AbstractAdminWizardPage
{

	private GroupUtils groupUtils;

	public AdminEditGroup()
	{
		super();
	}

	/**
	 * The title can be requested before doInit has run, so the helper is created here on first use
	 * as well as in doInit.
	 */
	public String getPageTitle()
	{
		if (groupUtils == null)
		{
			groupUtils = new GroupUtils(this);
		}

		return groupUtils.getPageTitle();
	}

	public IconImage getIcon()
	{
		return IconImage.GROUP;
	}

	public String getHelpContextToken()
	{
		return "admin-groups";
	}

	public void doInit() throws CollabException
	{
		super.doInit();
		if (groupUtils == null)
		{
			groupUtils = new GroupUtils(this);
		}
		groupUtils.doInit();
	}

	public Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabException
	{
		// Submitted data is handled entirely by the helper, and returning null keeps the user on
		// this page.
		groupUtils.doPageLoad(fillFormSuccessful);
		return null;
	}

	public void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
	{
		groupUtils.print(out);
	}

	public void emitPageSpecificHeaders(HtmlWriter out) throws IOException
	{
		groupUtils.emitPageSpecificHeaders(out);
	}

}
