/*
 * Immutable snapshot of a regex result, built by of from a Matcher after a search. Groups hold
 * Match objects with empty group lists of their own.
 */
package com.aspose.diagram.support;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The result of a regular expression search, or of one of its groups: whether it matched, the
 * matched text and its length. Group 0 is the whole match.
 */
public class Match {

    private final boolean success;
    private final String value;
    private final List<Match> groups;

    private Match(boolean success, String value, List<Match> groups) {
        this.success = success;
        this.value = value;
        this.groups = groups;
    }

    static Match of(Matcher matcher, boolean found) {
        List<Match> groups = new ArrayList<Match>();
        // A failed search still gets one group entry, so group 0 can be read and reports failure
        // with empty text.
        if (!found) {
            groups.add(new Match(false, "", new ArrayList<Match>()));
            return new Match(false, "", groups);
        }
        for (int i = 0; i <= matcher.groupCount(); i++) {
            String text = matcher.group(i);
            // A group that took no part in the match gets success false and empty text instead of
            // null, so getLength never meets null.
            groups.add(new Match(text != null, text == null ? "" : text, new ArrayList<Match>()));
        }
        return new Match(true, matcher.group(), groups);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getValue() {
        return value;
    }

    public int getLength() {
        return value.length();
    }

    public List<Match> getGroups() {
        return groups;
    }
}
