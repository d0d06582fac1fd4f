/*
 * An immutable id and item text, created only within its package and never saved by itself.
 */
package com.welvitro.ccollab.datamodel;

/**
 * An item of a checklist (table checklistitem): the text of one check, in its position.
 */
public class ChecklistItem
{
    private final int id;
    private final String itemName;

    ChecklistItem( int id, String itemName )
    {
        this.id = id;
        this.itemName = itemName;
    }

    public int getId()
    {
        return id;
    }

    public String getItemName()
    {
        return itemName;
    }
}
