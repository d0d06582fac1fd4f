package com.welvitro.filetypes.coloring;

import com.welvitro.highlighting.IHighlightingSchema;

/**
 * The text of a file version as the line, diff and colouring code reads it.
 */
public interface IContentSource
{
    /** The whole text. */
    String getContent();

    /** The characters [start, end) of the text. */
    String getContent( int start, int end );

    /** The highlighting schema of the text's language, null when none is known. */
    IHighlightingSchema getLexicalInfo();
}
