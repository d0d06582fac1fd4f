/*
 * Extends RuntimeException directly, not ServiceException, so a catch of ServiceException does not
 * catch it.
 */
package com.welvitro.ccollab.service.api.v7001;

/**
 * An unchecked error that a service call reports to its caller; its message is meant for the user.
 */
public class ServiceRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ServiceRuntimeException()
	{
	}

	public ServiceRuntimeException(String message)
	{
		super(message);
	}
}
