package com.welvitro.ccollab.datamodel.client;

/**
 * A user of the server.
 */
public interface IUser extends IContributor
{
}
