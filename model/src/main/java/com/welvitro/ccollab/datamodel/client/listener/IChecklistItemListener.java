package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;

/**
 * Told of changes to a checklist item.
 */
public interface IChecklistItemListener
{
	void statusChanged(IChecklistItem checklistItem, boolean status);
}
