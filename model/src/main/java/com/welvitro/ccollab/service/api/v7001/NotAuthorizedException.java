/*
 * Signals a missing or failed login; as a ServiceException it is unchecked and carries a message.
 */
package com.welvitro.ccollab.service.api.v7001;

/**
 * The call needs a logged-in user, or the login failed.
 */
public class NotAuthorizedException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected NotAuthorizedException()
	{
	}

	public NotAuthorizedException(String message)
	{
		super(message);
	}
}
