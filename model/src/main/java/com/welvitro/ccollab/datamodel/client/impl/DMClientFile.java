/*
 * Pairs a file that the user uploaded from their own computer, held as a DMLocalFile, with the
 * defects recorded on it. Both are stored as given and returned as the same objects.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A file of a review that was uploaded from the user's own computer, and the defects on it.
 */
public class DMClientFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DMLocalFile localFile;
	private ArrayList<DMClientFileDefect> defects;

	/** For GWT-RPC. */
	protected DMClientFile()
	{
	}

	public DMClientFile(DMLocalFile localFile, ArrayList<DMClientFileDefect> defects)
	{
		this.localFile = localFile;
		this.defects = defects;
	}

	public DMLocalFile getLocalFile()
	{
		return localFile;
	}

	public ArrayList<DMClientFileDefect> getDefects()
	{
		return defects;
	}
}
