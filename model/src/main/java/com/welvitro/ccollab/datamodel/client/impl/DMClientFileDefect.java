/*
 * Describes one defect on a file uploaded from the user's own computer: its id, text and state,
 * and where it was first raised. That place is given as the id of the origin version, a locator
 * within that version and an MD5 digest of that version's content. The object only holds what its
 * constructor was given.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ILocator;

/**
 * A defect on a file that was uploaded from the user's own computer, with where it was first
 * found, so that a desktop client can show it in the local copy.
 */
public class DMClientFileDefect implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int defectId;
	private String text;
	private DefectState state;
	private int originVersionId;
	/**
	 * The place inside the origin version; with originVersionId and originVersionContentMD5 it
	 * pins down where the defect began.
	 */
	private ILocator originLocator;
	private String originVersionContentMD5;

	/** For GWT-RPC. */
	protected DMClientFileDefect()
	{
	}

	public DMClientFileDefect(int defectId, String text, DefectState state, int originVersionId, ILocator originLocator,
			String originVersionContentMD5)
	{
		this.defectId = defectId;
		this.text = text;
		this.state = state;
		this.originVersionId = originVersionId;
		this.originLocator = originLocator;
		this.originVersionContentMD5 = originVersionContentMD5;
	}

	public int getDefectId()
	{
		return defectId;
	}

	public String getText()
	{
		return text;
	}

	public DefectState getState()
	{
		return state;
	}

	public int getOriginVersionId()
	{
		return originVersionId;
	}

	public ILocator getOriginLocator()
	{
		return originLocator;
	}

	public String getOriginVersionContentMD5()
	{
		return originVersionContentMD5;
	}
}
