/*
 * Wraps a single path string that is set once in the constructor and only read afterwards. Nothing
 * here checks or normalizes the path.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

/**
 * A file on the disk of the user's own computer that a version of a review was uploaded from; the
 * server sends its path back so that a desktop client can find it again.
 */
public class DMLocalFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String path;

	/** For GWT-RPC. */
	protected DMLocalFile()
	{
	}

	public DMLocalFile(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
