/*
 * Read-only view of a schema that FileTypeUtils.parseContent consumes. The keywords and extra
 * keyword characters drive its whole-word keyword search, and the pattern getters feed its
 * matchers.
 */
package com.welvitro.highlighting;

import java.util.Collection;
import java.util.List;

/**
 * How the files of a language are highlighted: its keywords and the patterns of its comments,
 * strings, constants and other text. The patterns include those of the parent schema.
 */
public interface IHighlightingSchema
{
    String getKey();

    String getTitle();

    String getDescription();

    /** The schema this one extends, null if none. */
    IHighlightingSchema getParentSchema();

    /**
     * When false, parseContent compares keywords after lowercasing both sides with the root
     * locale.
     */
    boolean isCaseSensitive();

    List<String> getKeywords();

    /** Characters besides letters, digits and '_' that keywords may contain. */
    String getExtraKeywordChars();

    Collection<ILexemePattern> getCommentPatterns();

    Collection<ILexemePattern> getStringPatterns();

    Collection<ILexemePattern> getKeywordPatterns();

    Collection<ILexemePattern> getConstantPatterns();

    Collection<ILexemePattern> getFunctionalPatterns();

    /**
     * parseContent never searches these patterns.
     */
    Collection<ILexemePattern> getInnerPatterns();
}
