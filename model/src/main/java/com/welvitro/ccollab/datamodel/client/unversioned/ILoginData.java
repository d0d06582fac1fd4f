/*
 * Bundles the product names, style, icon path, account-policy flags and prompt that the login page
 * needs; getLoginData serves it before anyone logs in.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

/**
 * What the login page shows before anyone has logged in.
 */
public interface ILoginData extends Serializable
{
	String getProductPrimaryName();

	String getProductSecondaryName();

	String getProductStyleName();

	String getFavoritesIconPath();

	boolean isAllowCreateNewUser();

	boolean isAllowResetPassword();

	/** The text shown above the login form, or null. */
	String getUserLoginPrompt();
}
