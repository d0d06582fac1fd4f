/*
 * Holds the user-facing messages that the checklist administration reports; each is a fixed text
 * except NOT_EXIST_MSG, whose %d takes the checklist ID through String.format.
 */
package com.welvitro.ccollab.datamodel.utils;

/**
 * The messages of the checklist administration.
 */
public final class ChecklistUtils
{
    public static final String ALREADY_DISABLED_MSG = "The checklist is already disabled.";
    public static final String ALREADY_ENABLED_MSG = "The checklist is already enabled.";
    public static final String CANNOT_MODIFY_CHECKLIST_IN_USE_MSG = "This checklist is used by a review template and can not be modified.";
    public static final String DOES_NOT_SUPPORT_MSG = "This edition does not support checklists.";
    public static final String DUPLICATE_ITEMS_MSG = "A checklist can not have two identical items.";
    public static final String EMPTY_NAME_MSG = "The checklist name can not be empty.";
    /**
     * For example, String.format(NOT_EXIST_MSG, 12) gives "There is no checklist with ID 12."
     */
    public static final String NOT_EXIST_MSG = "There is no checklist with ID %d.";
    public static final String NO_VALID_ITEMS_MSG = "A checklist needs at least one item.";
    public static final String TWO_ENABLED_WITH_THE_SAME_TITLE_MSG = "An enabled checklist with the same name already exists.";

    private ChecklistUtils()
    {
    }
}
