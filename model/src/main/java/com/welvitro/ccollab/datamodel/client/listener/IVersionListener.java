/*
 * Callback interface reporting a file version's new type; AllVersions also calls it once per
 * version on attach when init is asked for.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.VersionType;

/**
 * Told of changes to a file version.
 */
public interface IVersionListener
{
	void versionTypeChanged(IVersion version, VersionType newVersionType);
}
