/*
 * Gathers, for one review and one version control system, what the user uploaded from their own
 * computer: the files uploaded singly and the files grouped in changelists. DMClientActionItem
 * holds a list of these objects. The token is kept as given and is not read by this class.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the user uploaded to a review from their own computer with one version control system: the
 * files uploaded on their own, and the changelists.
 */
public class DMClientScmMaterials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int reviewId;
	private String token;
	/**
	 * Each DMClientFile here carries its own list of defects.
	 */
	private ArrayList<DMClientFile> clientFiles;
	private ArrayList<DMClientAtomicChangelist> clientAtomicChangelists;

	/** For GWT-RPC. */
	protected DMClientScmMaterials()
	{
	}

	public DMClientScmMaterials(int reviewId, String token, ArrayList<DMClientFile> clientFiles,
			ArrayList<DMClientAtomicChangelist> clientAtomicChangelists)
	{
		this.reviewId = reviewId;
		this.token = token;
		this.clientFiles = clientFiles;
		this.clientAtomicChangelists = clientAtomicChangelists;
	}

	public int getReviewId()
	{
		return reviewId;
	}

	public String getToken()
	{
		return token;
	}

	public ArrayList<DMClientFile> getClientFiles()
	{
		return clientFiles;
	}

	public ArrayList<DMClientAtomicChangelist> getClientAtomicChangelists()
	{
		return clientAtomicChangelists;
	}
}
