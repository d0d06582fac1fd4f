/*
 * Service exception for a file version that is missing from a review. Like its sibling exceptions,
 * it stores nothing beyond the message it gives the superclass.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The review has no file with the given version.
 */
public class ReviewFileDoesNotExistException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ReviewFileDoesNotExistException()
	{
	}

	public ReviewFileDoesNotExistException(String message)
	{
		super(message);
	}
}
