/*
 * Pairs the fun fact shown now with the memento that the client sends back to getFunFactData to
 * get the next one.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

/**
 * The fun fact shown on the dashboard, with what the server needs to pick the next one.
 */
public interface IFunFactData extends Serializable
{
	String getFunFact();

	String getRefreshMemento();
}
