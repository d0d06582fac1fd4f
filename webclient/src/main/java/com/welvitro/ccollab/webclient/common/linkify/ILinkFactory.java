package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Locates links in text.
 */
public interface ILinkFactory {
    /**
     * Read as a regular expression, "versions*" matches both "version" and "versions".
     */
    String AUTOMATIC_LINK_STOP_LINKIFY_NEW_FILES_PATTERN = "New versions* uploaded:";

    List<String> AUTOMATIC_LINK_STOPLIST = ImmutableList.of(AUTOMATIC_LINK_STOP_LINKIFY_NEW_FILES_PATTERN);

    /**
     * Locates a link in the specified text.
     * 
     * @param text The text to examine for links.
     * 
     * @return A {@link LinkRangeSpec} representing a link; <code>null</code> if no link found.
     */
    public LinkRangeSpec findLink(String text);
}
