/*
 * Turns URLs matched by a regular expression into links whose href is the entire match.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;

public class UrlLinkFactory extends AbstractRegexLinkFactory
{
    /**
     * The scheme must be http, https, ftp or mailto followed by ://, and the match stops before
     * whitespace or '<'.
     */
    private final static String URL_REGEX =
            "\\b((?:http|https|ftp|mailto):\\/\\/([^<\\s]+)\\b\\/?)";

    public UrlLinkFactory()
    {
        super(URL_REGEX, false);
    }

    @Override
    protected SafeUri getHref(MatchResult matcher)
    {
        return UriUtils.fromString(matcher.getGroup(0));
    }
}
