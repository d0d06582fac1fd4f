/*
 * Adds the login name, e-mail address and guid of the logged-in user to IUser.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * The logged-in user.
 */
public interface ISelfUser extends IUser
{
	String getLogin();

	String getEmail();

	String getGuid();
}
