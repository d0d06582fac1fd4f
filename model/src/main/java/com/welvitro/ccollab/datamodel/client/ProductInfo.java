/*
 * Immutable, serializable value holding an edition's primary and secondary names, its description
 * and its licence token. The public constructor sets all four fields once; afterwards they are
 * only read.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * An edition that the first-run page offers, with the token by which the server activates it.
 */
public class ProductInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String primaryName;
	private String secondaryName;
	private String description;
	private String licenseToken;

	/** For GWT-RPC. */
	protected ProductInfo()
	{
	}

	/**
	 * Stores all four values as given, without checks, so a null argument stays null.
	 */
	public ProductInfo(String primaryName, String secondaryName, String description, String licenseToken)
	{
		this.primaryName = primaryName;
		this.secondaryName = secondaryName;
		this.description = description;
		this.licenseToken = licenseToken;
	}

	public String getPrimaryName()
	{
		return primaryName;
	}

	/** The edition, such as "Enterprise". */
	public String getSecondaryName()
	{
		return secondaryName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getLicenseToken()
	{
		return licenseToken;
	}
}
