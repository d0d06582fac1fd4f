/*
 * Signals that the server can't take calls yet; as a ServiceException it is unchecked and its
 * message goes to the user.
 */
package com.welvitro.ccollab.service.api.v7001;

/**
 * The server is not ready to serve calls (it did not start, or its database must be set up or upgraded).
 */
public class ServerNotInitializedException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ServerNotInitializedException()
	{
	}

	public ServerNotInitializedException(String message)
	{
		super(message);
	}
}
