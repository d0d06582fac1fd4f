/*
 * Lists, for each lexeme kind, only the patterns a schema defines itself; IHighlightingSchema's
 * getters return these together with the parent's.
 */
package com.welvitro.highlighting;

import java.util.Collection;

/**
 * The patterns a schema defines itself, without those of its parent.
 */
public interface IBaseLexicalInfoInternal
{
    Collection<ILexemePattern> getOwnCommentPatterns();

    Collection<ILexemePattern> getOwnConstantPatterns();

    Collection<ILexemePattern> getOwnFunctionalPatterns();

    Collection<ILexemePattern> getOwnInnerPatterns();

    Collection<ILexemePattern> getOwnKeywordPatterns();

    Collection<ILexemePattern> getOwnStringPatterns();
}
