/*
 * A ServiceException subtype for a call refused for lack of a licence; callers can catch it apart
 * from other service failures.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * No licence allows the call, for example because all seats are in use; the message says why.
 */
public class NoLicenseAvailableException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected NoLicenseAvailableException()
	{
	}

	public NoLicenseAvailableException(String message)
	{
		super(message);
	}
}
