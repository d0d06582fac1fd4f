/*
 * Service exception for a file-version request that the review cannot satisfy. Both constructors
 * pass straight through to the superclass, and the no-argument one exists only for serialization.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The file version does not belong to the review, or cannot be shown as asked.
 */
public class ReviewFileNotCorrectException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ReviewFileNotCorrectException()
	{
	}

	public ReviewFileNotCorrectException(String message)
	{
		super(message);
	}
}
