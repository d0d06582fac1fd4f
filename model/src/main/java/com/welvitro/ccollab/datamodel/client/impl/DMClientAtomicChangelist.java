/*
 * Groups the files of one changelist that the user uploaded from their own computer under the
 * changelist's id in version control. It only holds the values passed to its constructor.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A changelist of a review, uploaded from the user's own computer: its id in the version control
 * system and its files there.
 */
public class DMClientAtomicChangelist implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as given; this class never reads or checks it.
	 */
	private String scmId;
	private ArrayList<DMClientFile> clientFiles;

	/** For GWT-RPC. */
	protected DMClientAtomicChangelist()
	{
	}

	public DMClientAtomicChangelist(String scmId, ArrayList<DMClientFile> clientFiles)
	{
		this.scmId = scmId;
		this.clientFiles = clientFiles;
	}

	public String getScmId()
	{
		return scmId;
	}

	public ArrayList<DMClientFile> getClientFiles()
	{
		return clientFiles;
	}
}
