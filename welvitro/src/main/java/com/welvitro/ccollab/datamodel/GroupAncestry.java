/*
 * Immutable pair of ancestor and descendant group ids for one groupancestry row;
 * GroupDescription.write also stores a row pairing a new group with itself.
 */
package com.welvitro.ccollab.datamodel;

/**
 * A row of table groupancestry: the group ancestorId is the parent, grandparent or a further
 * ancestor of the group descendantId. Queries name the table and its columns through this class
 * (DialectTable).
 */
public final class GroupAncestry
{
    private final int ancestorId;
    private final int descendantId;

    public GroupAncestry( int ancestorId, int descendantId )
    {
        this.ancestorId = ancestorId;
        this.descendantId = descendantId;
    }

    public int getAncestorId()
    {
        return ancestorId;
    }

    public int getDescendantId()
    {
        return descendantId;
    }
}
