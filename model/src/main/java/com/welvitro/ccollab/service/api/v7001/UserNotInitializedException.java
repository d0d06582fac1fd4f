/*
 * Signals a user who is logged in but not ready; a ServiceException, so one catch handles it with
 * the other service errors.
 */
package com.welvitro.ccollab.service.api.v7001;

/**
 * The logged-in user is not ready to use the server yet.
 */
public class UserNotInitializedException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected UserNotInitializedException()
	{
	}

	public UserNotInitializedException(String message)
	{
		super(message);
	}
}
