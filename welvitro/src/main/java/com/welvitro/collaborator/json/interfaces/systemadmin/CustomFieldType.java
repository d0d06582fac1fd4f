/*
 * Lists the five kinds a custom field can take, as enum constants.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

public enum CustomFieldType {
    MULTI_SELECTION, SELECTION, STRING, STRINGBIG, TREE_SELECTION
}
