/*
 * A checked exception for a file version whose content cannot be provided, so any caller of a
 * method that declares it must handle that case; the no-argument constructor is for GWT-RPC.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The content of a file version is not available, for example because it could not be converted for display.
 */
public class VersionContentNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected VersionContentNotAvailableException()
	{
	}

	public VersionContentNotAvailableException(String message)
	{
		super(message);
	}
}
