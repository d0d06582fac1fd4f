/*
 * A ServiceException subtype that signals a refused view of a review, with its text passed to the
 * superclass message.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The user may not see the review.
 */
public class ReviewAccessException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ReviewAccessException()
	{
	}

	public ReviewAccessException(String message)
	{
		super(message);
	}
}
