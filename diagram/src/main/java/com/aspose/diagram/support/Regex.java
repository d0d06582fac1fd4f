/*
 * Wraps one java.util.regex Pattern, compiled once in the constructor, and hands each search's
 * Matcher, together with its found flag, to a Match.
 */
package com.aspose.diagram.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled regular expression whose match searches from a start index on.
 */
public class Regex {

    private final Pattern pattern;

    public Regex(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * The first match in the input.
     */
    public Match match(String input) {
        return match(input, 0);
    }

    /**
     * The first match that starts at or after the index.
     */
    public Match match(String input, int startIndex) {
        Matcher matcher = pattern.matcher(input);
        // find(int) resets the matcher first, and throws IndexOutOfBoundsException when startIndex
        // is below 0 or beyond the input's length.
        return Match.of(matcher, matcher.find(startIndex));
    }
}
