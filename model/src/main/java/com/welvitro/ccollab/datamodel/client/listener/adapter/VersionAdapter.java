/*
 * Gives a version listener whose single handler, for changes of the version type, does nothing, so
 * subclasses override it only when they need it.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;

/**
 * A version listener that ignores everything; subclasses handle what they need.
 */
public class VersionAdapter implements IVersionListener
{
	@Override
	public void versionTypeChanged(IVersion version, VersionType newVersionType)
	{
	}
}
