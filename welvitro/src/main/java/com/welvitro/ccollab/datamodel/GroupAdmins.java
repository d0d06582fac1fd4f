/*
 * Immutable pair of a group id and an administering user's id, standing for one groupadmins row;
 * it only carries the two ints and does no database work.
 */
package com.welvitro.ccollab.datamodel;

/**
 * A row of table groupadmins: the user adminUserId administers the group groupId. Queries name
 * the table and its columns through this class (DialectTable).
 */
public final class GroupAdmins
{
    private final int groupId;
    private final int adminUserId;

    public GroupAdmins( int groupId, int adminUserId )
    {
        this.groupId = groupId;
        this.adminUserId = adminUserId;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getAdminUserId()
    {
        return adminUserId;
    }
}
