/*
 * A titled, compiled expression; parseContent skips its empty matches and keeps the first
 * non-empty match from each position.
 */
package com.welvitro.highlighting;

import java.util.regex.Pattern;

/**
 * A regular expression that recognises one kind of text (see LexemeType).
 */
public interface ILexemePattern
{
    String getTitle();

    /** The compiled expression, with the flags the pattern was saved with. */
    Pattern getPattern();
}
