/*
 * Immutable pair of group ids, set once in the constructor and never checked, so equal or
 * non-positive ids are kept exactly as given.
 */
package com.welvitro.ccollab.datamodel;

/**
 * A row of table groupgroups: the group childId is a direct subgroup of the group parentId.
 * Queries name the table and its columns through this class (DialectTable).
 */
public final class GroupGroups
{
    private final int parentId;
    private final int childId;

    public GroupGroups( int parentId, int childId )
    {
        this.parentId = parentId;
        this.childId = childId;
    }

    public int getParentId()
    {
        return parentId;
    }

    public int getChildId()
    {
        return childId;
    }
}
