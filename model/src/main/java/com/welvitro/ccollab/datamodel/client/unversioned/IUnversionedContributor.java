/*
 * Extends the shared contributor type with one more getter, the contributor's e-mail address.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IContributor;

/**
 * A contributor as the unversioned client model has them, with their e-mail address.
 */
public interface IUnversionedContributor extends IContributor
{
	String getEmail();
}
