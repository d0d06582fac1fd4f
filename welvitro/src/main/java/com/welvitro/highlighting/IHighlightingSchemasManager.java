package com.welvitro.highlighting;

import java.util.Collection;

/**
 * The stored highlighting schemas: listing, creating, and bringing back the built-in ones.
 */
public interface IHighlightingSchemasManager
{
    /** Every stored schema, in no particular order. */
    Collection<IHighlightingSchema> enumSchemas();

    /** Whether a stored schema has exactly this title. */
    boolean isSchemaTitleExists( String title );

    /** A new empty, case-sensitive schema with the title and a new key; written at once when save is true. */
    IHighlightingSchema createSchema( String title, boolean save );

    /**
     * A new pattern of the type for the schema with the id, with no regular expression yet;
     * written at once when save is true.
     */
    ILexemePatternDataAccess createLexemePattern( int schemaId, LexemeType type, boolean save );

    /**
     * Writes the built-in schemas anew as shipped: a built-in schema that was changed or deleted is
     * replaced; schemas made by users stay.
     */
    void restoreBuiltInSchemas();
}
