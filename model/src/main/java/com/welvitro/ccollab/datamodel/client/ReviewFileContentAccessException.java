/*
 * A ServiceException subtype for a refused read of file content, separate from
 * ReviewAccessException, which refuses the whole review.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The user may not see the content of the file.
 */
public class ReviewFileContentAccessException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ReviewFileContentAccessException()
	{
	}

	public ReviewFileContentAccessException(String message)
	{
		super(message);
	}
}
