/*
 * The editable stored form of a lexeme pattern: its title, description and expression text, plus
 * one boolean get/set pair for each compile flag.
 */
package com.welvitro.highlighting;

/**
 * A lexeme pattern's settings as stored: its texts and the flags its expression is compiled with
 * (those of java.util.regex.Pattern).
 */
public interface ILexemePatternDataAccess
{
    String getTitleRawData();

    void setTitleRawData( String title );

    String getDescriptionRawData();

    void setDescriptionRawData( String description );

    /**
     * A pattern just made by IHighlightingSchemasManager.createLexemePattern has no expression
     * yet.
     */
    String getRegExRawData();

    void setRegExRawData( String regEx );

    /**
     * The pairs below are named after Pattern's constants UNIX_LINES, CASE_INSENSITIVE, COMMENTS,
     * MULTILINE, LITERAL, DOTALL, UNICODE_CASE, CANON_EQ and UNICODE_CHARACTER_CLASS.
     */
    boolean getUnixLinesEnabled();

    void setUnixLinesEnabled( boolean enabled );

    boolean getCaseInsensitiveEnabled();

    void setCaseInsensitiveEnabled( boolean enabled );

    boolean getCommentsEnabled();

    void setCommentsEnabled( boolean enabled );

    boolean getMultiLineEnabled();

    void setMultiLineEnabled( boolean enabled );

    boolean getLiteralEnabled();

    void setLiteralEnabled( boolean enabled );

    boolean getDotAllEnabled();

    void setDotAllEnabled( boolean enabled );

    boolean getUnicodeCaseEnabled();

    void setUnicodeCaseEnabled( boolean enabled );

    boolean getCanonEqEnabled();

    void setCanonEqEnabled( boolean enabled );

    boolean getUnicodeCharacterClassEnabled();

    void setUnicodeCharacterClassEnabled( boolean enabled );
}
