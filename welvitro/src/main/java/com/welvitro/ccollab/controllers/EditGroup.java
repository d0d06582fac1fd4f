/*
 * Group editing page that hands its title, page load and printing to a GroupUtils helper bound to
 * this controller, and adds only the group icon and admin help token. doInit must run before
 * doPageLoad and print, because both use the helper it creates.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public class EditGroup extends ReviewPageController
{
	private GroupUtils groupUtils;

	@Override
	public String getPageTitle()
	{
		// The title can be asked for before doInit has run, so the helper is created here on
		// demand; doInit later replaces it with a fresh, initialized one.
		if( groupUtils == null )
		{
			groupUtils = new GroupUtils( this );
		}
		return groupUtils.getPageTitle();
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.GROUP;
	}

	@Override
	public String getHelpContextToken()
	{
		return "admin-groups";
	}

	@Override
	public void doInit() throws CollabException
	{
		super.doInit();
		groupUtils = new GroupUtils( this );
		groupUtils.doInit();
	}

	@Override
	public Controller doPageLoad( boolean fillFormSuccessful ) throws CollabException
	{
		Controller redirect = super.doPageLoad( fillFormSuccessful );
		if( redirect != null )
		{
			return redirect;
		}

		// The helper runs only once the parent page load has asked for no redirect.
		groupUtils.doPageLoad( fillFormSuccessful );

		return null;
	}

	@Override
	public void print( HtmlWriter out ) throws IOException, CollabException
	{
		groupUtils.emitPageSpecificHeaders( out );
		groupUtils.print( out );
	}


}
