/*
 * Looks up a list of users by role; the whole lookup is Serializable.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.List;

/**
 * The users the current user recently added to reviews, by role.
 */
public interface IRecentParticipants extends Serializable
{
	List<IUser> get(IRole role);
}
