/*
 * Serializable pair of a fun fact and its refresh memento, the same two values that the full
 * dashboard payload also carries. It has no setters, so it stays as constructed.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.unversioned.IFunFactData;

/**
 * A fun fact for the dashboard, with what the server needs to pick the next one.
 */
public class DMFunFactData implements IFunFactData, Serializable
{
	private static final long serialVersionUID = 1L;

	private String funFact;
	private String refreshMemento;

	/** For GWT-RPC. */
	protected DMFunFactData()
	{
	}

	public DMFunFactData(String funFact, String refreshMemento)
	{
		this.funFact = funFact;
		this.refreshMemento = refreshMemento;
	}

	@Override
	public String getFunFact()
	{
		return funFact;
	}

	@Override
	public String getRefreshMemento()
	{
		return refreshMemento;
	}
}
