/*
 * Read-only, serializable description of a connected remote system: a numeric id, a title and a
 * type string.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A remote system (an issue tracker or a repository host) that the server is connected to.
 */
public interface IRemoteSystem extends Serializable
{
	int getId();

	String getTitle();

	String getType();
}
