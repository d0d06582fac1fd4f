/*
 * Bundles the branding and account options for the login page into one serializable value, set by
 * the constructor and read only through getters. The fields are not final because GWT-RPC does not
 * serialize final fields; it builds objects through the protected no-argument constructor.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.unversioned.ILoginData;

/**
 * What the login page shows before anyone has logged in.
 */
public class DMLoginData implements ILoginData, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Branding strings; nothing here checks them for null.
	 */
	private String productPrimaryName;
	private String productSecondaryName;
	private String productStyleName;
	private String favoritesIconPath;
	/**
	 * These are primitives, so the page always gets a definite yes or no rather than null.
	 */
	private boolean allowCreateNewUser;
	private boolean allowResetPassword;
	/**
	 * Returned unchanged; nothing here escapes or checks it.
	 */
	private String userLoginPrompt;

	/** For GWT-RPC. */
	protected DMLoginData()
	{
	}

	public DMLoginData(String productPrimaryName, String productSecondaryName, String productStyleName,
			String favoritesIconPath, boolean allowCreateNewUser, boolean allowResetPassword, String userLoginPrompt)
	{
		this.productPrimaryName = productPrimaryName;
		this.productSecondaryName = productSecondaryName;
		this.productStyleName = productStyleName;
		this.favoritesIconPath = favoritesIconPath;
		this.allowCreateNewUser = allowCreateNewUser;
		this.allowResetPassword = allowResetPassword;
		this.userLoginPrompt = userLoginPrompt;
	}

	@Override
	public String getProductPrimaryName()
	{
		return productPrimaryName;
	}

	@Override
	public String getProductSecondaryName()
	{
		return productSecondaryName;
	}

	@Override
	public String getProductStyleName()
	{
		return productStyleName;
	}

	@Override
	public String getFavoritesIconPath()
	{
		return favoritesIconPath;
	}

	@Override
	public boolean isAllowCreateNewUser()
	{
		return allowCreateNewUser;
	}

	@Override
	public boolean isAllowResetPassword()
	{
		return allowResetPassword;
	}

	@Override
	public String getUserLoginPrompt()
	{
		return userLoginPrompt;
	}
}
