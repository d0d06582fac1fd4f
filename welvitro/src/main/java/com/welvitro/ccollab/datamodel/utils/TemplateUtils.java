/*
 * Holds the template administration's messages and two actions that work straight on the template
 * and its engine: disabling saves the inactive flag, and replacing hands both templates to the
 * engine, which changes the groups.
 */
package com.welvitro.ccollab.datamodel.utils;

import com.welvitro.ccollab.datamodel.ReviewTemplate;

/**
 * What the template administration pages and services share: their messages, disabling a
 * template, and putting the copy of an edited template (one in use by reviews) in its place.
 */
public final class TemplateUtils
{
    public static final String ALREADY_ENABLED_MSG = "The review template is already enabled.";
    public static final String ALREADY_DISABLED_MSG = "The review template is already disabled.";
    /** The %s is filled with the template's name. */
    public static final String DISABLE_NOT_ALLOWED_MSG = "The review template '%s' is the only enabled template and cannot be disabled.";

    private TemplateUtils()
    {
    }

    /** Makes the template inactive and saves it (following the engine's save mode). */
    public static void disableTemplate( ReviewTemplate template )
    {
        // The flag is set before save, so the save writes the template as inactive; no check for
        // the last enabled template is made here.
        template.setActive( false );
        template.save();
    }

    /**
     * The groups that offer the edited template offer its copy instead, and groups whose default
     * template it was get the copy as default; written at once.
     */
    public static void modifyGroupTemplatesAndDefaultTemplateDuringEdit( ReviewTemplate baseTemplate, ReviewTemplate newTemplate )
    {
        baseTemplate.getEngine().reviewTemplateReplaceInGroups( baseTemplate, newTemplate );
    }
}
