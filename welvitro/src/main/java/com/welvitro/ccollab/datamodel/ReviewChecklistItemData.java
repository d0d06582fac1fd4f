/*
 * Marks ReviewChecklistItem as an engine object type by its row class; the private constructor
 * keeps it from being instantiated.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The row class of the items of the checklists added to reviews (table reviewchecklistitem); loads
 * by id name it for ReviewChecklistItem.
 */
public final class ReviewChecklistItemData implements IEngineObjectData<ReviewChecklistItem>
{
    private ReviewChecklistItemData()
    {
    }
}
