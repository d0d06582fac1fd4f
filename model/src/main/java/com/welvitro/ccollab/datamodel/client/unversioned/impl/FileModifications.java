/*
 * Holds one path's latest version and two lookups to the version that each commit or changelist
 * made: one keyed by commit hash and one by changelist id. The maps are kept as passed, not
 * copied, and both must be non-null for the lookups to work.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The versions of one file path in a changelist: its latest version, and which version each
 * commit (by hash) or changelist (by id) made, so that "path (commit)" in a comment can link to
 * the right version.
 */
public class FileModifications implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int latestVersionId;
	private HashMap<String, Integer> versionByChangelistHash;
	private HashMap<Integer, Integer> versionByChangelistId;

	/** For GWT-RPC. */
	protected FileModifications()
	{
	}

	public FileModifications(int latestVersionId, HashMap<String, Integer> versionByChangelistHash,
			HashMap<Integer, Integer> versionByChangelistId)
	{
		this.latestVersionId = latestVersionId;
		this.versionByChangelistHash = versionByChangelistHash;
		this.versionByChangelistId = versionByChangelistId;
	}

	public int getLatestVersionId()
	{
		return latestVersionId;
	}

	/**
	 * The version that the commit with the given hash made, or null. An abbreviated hash (at least
	 * 7 characters) finds the commit too when it is the start of exactly one hash.
	 */
	public Integer getVersionByChangelistHash(String hash)
	{
		// An exact hit is returned at once, so a full hash is never ambiguous, even when it is
		// also the start of another key.
		Integer versionId = versionByChangelistHash.get(hash);
		// Under 7 characters only an exact match counts; a null hash throws here on length().
		if (versionId != null || hash.length() < 7)
			return versionId;
		for (String fullHash : versionByChangelistHash.keySet())
		{
			if (fullHash.startsWith(hash))
			{
				// A second key with the same start makes the short hash ambiguous and gives null,
				// so the map's iteration order cannot change the answer. For example, "abc1234"
				// against keys "abc1234aa…" and "abc1234ff…" gives null, while "abc1234a" gives
				// the first key's version.
				if (versionId != null)
					return null;
				versionId = versionByChangelistHash.get(fullHash);
			}
		}
		return versionId;
	}

	/** The version that the changelist with the given id made, or null. */
	public Integer getVersionByChangelistId(Integer changelistId)
	{
		return versionByChangelistId.get(changelistId);
	}
}
