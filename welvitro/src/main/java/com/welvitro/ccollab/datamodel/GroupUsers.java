/*
 * Immutable pair of a group id and a user id, set once in the constructor with no checks, so any
 * int values are kept as given.
 */
package com.welvitro.ccollab.datamodel;

/**
 * A row of table groupusers: the user userId is a member of the group groupId. Queries name the
 * table and its columns through this class (DialectTable).
 */
public final class GroupUsers
{
    private final int groupId;
    private final int userId;

    public GroupUsers( int groupId, int userId )
    {
        this.groupId = groupId;
        this.userId = userId;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getUserId()
    {
        return userId;
    }
}
