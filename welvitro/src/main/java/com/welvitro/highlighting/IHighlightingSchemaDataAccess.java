/*
 * Paired getters and setters for each stored setting, plus one override flag per keyword list and
 * pattern kind. FileTypeUtils.getHighlightingSchema reaches this interface by casting a schema and
 * reading the extensions text.
 */
package com.welvitro.highlighting;

/**
 * A schema's own settings as stored, before anything is inherited from its parent schema.
 */
public interface IHighlightingSchemaDataAccess
{
    void setTitleRawData( String title );

    void setDescriptionRawData( String description );

    void setCaseSensitiveRawData( boolean caseSensitive );

    /** The file extensions of the language, separated by spaces, commas or semicolons (e.g. "c h"). */
    String getExtensionsRawData();

    /**
     * getHighlightingSchema splits this text on runs of blanks, commas and semicolons and drops a
     * leading "*." or "." from each item. So "c, *.h;.cpp" matches c, h and cpp files, ignoring
     * case.
     */
    void setExtensionsRawData( String extensions );

    /** The schema's own keywords as typed: separated by line ends, spaces, commas or semicolons. */
    String getKeywordsRawData();

    void setKeywordsRawData( String keywords );

    String getExtraKeywordCharsRawData();

    void setExtraKeywordCharsRawData( String extraKeywordChars );

    /** The key of the parent schema, empty or null for none. */
    String getParentSchemaGuidRawData();

    void setParentSchemaGuidRawData( String parentKey );

    /** The key of the schema of embedded code, empty or null for none. */
    String getInnerSchemaGuidRawData();

    void setInnerSchemaGuidRawData( String innerKey );

    /** Whether the parent's keywords are left out. */
    boolean isOverrideKeywords();

    void setOverrideKeywords( boolean override );

    boolean isOverrideCommentPatterns();

    void setOverrideCommentPatterns( boolean override );

    boolean isOverrideConstantPatterns();

    void setOverrideConstantPatterns( boolean override );

    boolean isOverrideFunctionalPatterns();

    void setOverrideFunctionalPatterns( boolean override );

    boolean isOverrideInnerPatterns();

    void setOverrideInnerPatterns( boolean override );

    boolean isOverrideKeywordPatterns();

    void setOverrideKeywordPatterns( boolean override );

    boolean isOverrideStringPatterns();

    void setOverrideStringPatterns( boolean override );
}
