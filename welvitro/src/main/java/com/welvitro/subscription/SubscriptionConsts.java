/*
 * Holds three fixed arrays of explanatory paragraphs for group subscriptions: author-based,
 * file-pattern-based and template-based. Each element is one paragraph of English text, shared
 * through public static fields.
 */
package com.welvitro.subscription;

/**
 * The tutorial lines of a group's subscription tabs, one paragraph each.
 */
public final class SubscriptionConsts
{
    /**
     * Four paragraphs; the third says the review creator's name is used when a review has no
     * authors.
     */
    public static final String[] REVIEW_GROUP_SUBSCRIPTION_TUTORIAL = {
        "Author-based group subscriptions automatically include members of this group in reviews where a given user is an author.",
        "Select the login name of the author, the role the members are added as, and how many members are added to each review.",
        "If no authors are selected for a given review, the subscription will use the name of the review creator instead.",
        "Keep in mind that actual role names may vary depending on role configuration."
    };

    /**
     * The second paragraph explains the pattern syntax: "*" stays within one directory, while "**"
     * crosses directory separators. The inner quotes are escaped only for Java.
     */
    public static final String[] FILE_GROUP_SUBSCRIPTION_TUTORIAL = {
        "Added files group subscriptions automatically include members of this group in reviews where particular files are under review.",
        "Select an Ant-style expression as the pattern to match the file(s) of interest: \"*\" matches any substring within a given "
            + "directory, \"**\" matches any substring of any length, ignoring directory separators.",
        "Select the role the members are added as, and how many members are added to each review.",
        "Keep in mind that actual role names may vary depending on role configuration."
    };

    /**
     * Three paragraphs: template, role and member count, with no fallback case.
     */
    public static final String[] TEMPLATE_GROUP_SUBSCRIPTION_TUTORIAL = {
        "Template-based group subscriptions automatically include members of this group in reviews having a particular template.",
        "Select the review template, the role the members are added as, and how many members are added to each review.",
        "Keep in mind that actual role names may vary depending on role configuration."
    };

    private SubscriptionConsts()
    {
    }
}
