/*
 * Seven constants; combined names such as AUTHOR_MODERATOR are single values, not sets of flags.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

public enum CustomFieldModifyRole {
    ANY, ASSIGNED, AUTHOR, AUTHOR_ASSIGNED, AUTHOR_MODERATOR, MODERATOR, MODERATOR_ASSIGNED
}
