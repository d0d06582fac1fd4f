/*
 * Turns a stored, possibly null role number into a CustomFieldModifyRole once, at construction,
 * and falls back to ANY.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;

/**
 * Who may change a participant's value of a custom field, from the stored role number; a field
 * without a stored role (or an unknown number) may be changed by any participant.
 */
public class ModifyRoleManager
{
    private final CustomFieldModifyRole modifyRole;

    public ModifyRoleManager( Integer storedRole )
    {
        // Null is checked before the lookup, so a missing role never reaches getModifyRoleByValue.
        // A lookup that returns null also ends as ANY.
        final CustomFieldModifyRole role = storedRole == null ? null : CustomFieldModifyRole.getModifyRoleByValue( storedRole );
        this.modifyRole = role == null ? CustomFieldModifyRole.ANY : role;
    }

    public CustomFieldModifyRole getModifyRole()
    {
        return modifyRole;
    }
}
