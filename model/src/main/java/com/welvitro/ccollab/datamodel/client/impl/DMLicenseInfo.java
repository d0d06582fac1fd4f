/*
 * Carries two strings from server to client. Both are set once in the constructor and only read
 * afterwards.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

/**
 * What the licence dialog shows about the server's licence: the node id of this installation and
 * the company key of the installed licence (null when none is installed).
 */
public class DMLicenseInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String licenseNodeID;
	private String companyKey;

	/** For GWT-RPC. */
	protected DMLicenseInfo()
	{
	}

	/**
	 * Stores both values as given; a null companyKey stays null.
	 */
	public DMLicenseInfo(String licenseNodeID, String companyKey)
	{
		this.licenseNodeID = licenseNodeID;
		this.companyKey = companyKey;
	}

	public String getLicenseNodeID()
	{
		return licenseNodeID;
	}

	public String getCompanyKey()
	{
		return companyKey;
	}
}
