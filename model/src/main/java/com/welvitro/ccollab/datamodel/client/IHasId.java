/*
 * Gives any entity one way to expose its database id, as a boxed Integer.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Something with a database id.
 */
public interface IHasId
{
	Integer getId();
}
