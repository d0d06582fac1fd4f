/*
 * Declares one callback for a change to a checklist item, passing its new status, user and
 * timestamp together.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.Date;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IContributor;

/**
 * Told of changes to a checklist item.
 */
public interface IChecklistItemListener
{
	void checklistItemChanged(IChecklistItem checklistItem, boolean newStatus, IContributor newUser, Date newTimestamp);
}
