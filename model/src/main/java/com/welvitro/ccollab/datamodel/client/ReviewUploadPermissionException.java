/*
 * A ServiceException for a user who may not upload files to a review; the public constructor
 * passes its message on unchanged.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The user may not upload files to the review.
 */
public class ReviewUploadPermissionException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected ReviewUploadPermissionException()
	{
	}

	public ReviewUploadPermissionException(String message)
	{
		super(message);
	}
}
