/*
 * Each kind carries the display name that getName returns, which ParsePoint.toString prints before
 * a span's bounds.
 */
package com.welvitro.highlighting;

/**
 * The kinds of text a highlighting schema recognises.
 */
public enum LexemeType
{
    /**
     * Declaration order is not match priority; parseContent uses its own order.
     */
    COMMENT( "Comment" ),
    CONSTANT( "Constant" ),
    FUNCTIONAL( "Functional" ),
    /** Code of another language embedded in the file. */
    INNER( "Inner" ),
    KEYWORD( "Keyword" ),
    STRING( "String" );

    private final String name;

    LexemeType( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
