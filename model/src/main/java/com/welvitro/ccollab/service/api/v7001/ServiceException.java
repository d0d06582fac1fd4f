/*
 * Base of the service errors shown here, namely not authorized, server not initialized and user
 * not initialized; unchecked, it carries only a message and no cause.
 */
package com.welvitro.ccollab.service.api.v7001;

/**
 * An error that a service call reports to its caller; its message is meant for the user. It is
 * unchecked, so that any service code can throw it; GWT-RPC methods declare it.
 */
public class ServiceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ServiceException()
	{
	}

	public ServiceException(String message)
	{
		super(message);
	}
}
