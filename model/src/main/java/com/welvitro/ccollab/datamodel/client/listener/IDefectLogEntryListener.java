/*
 * Declares callbacks for changes to a defect log entry's file version id and locator; the Integer
 * version id may be null.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;

/**
 * Told when the place of a defect in the defect log changes.
 */
public interface IDefectLogEntryListener
{
	void fileVersionIdChanged(IDefectLogEntry defectLogEntry, Integer fileVersionId);

	void locatorChanged(IDefectLogEntry defectLogEntry, ILocator locator);
}
