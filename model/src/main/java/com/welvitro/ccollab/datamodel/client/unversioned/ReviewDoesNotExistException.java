/*
 * Service exception raised when a review lookup finds nothing. Its only state is the message,
 * which goes unchanged to the superclass.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * There is no review with the given id.
 */
public class ReviewDoesNotExistException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ReviewDoesNotExistException()
	{
	}

	public ReviewDoesNotExistException(String message)
	{
		super(message);
	}
}
