/*
 * Tests SourceLinesCounter, which counts source lines (comment and blank lines excluded) for a
 * new, an edited and a removed file, and tests the syntax spans of FileTypeUtils.parseContent. The
 * counter is assembled from three functions: line splitting through a shared ParseLinesCache, a
 * line diff with DiffUtils over the texts of those lines, and span parsing by each content's
 * lexical schema. The C_LIKE schema serves both the content sources and the span parser.
 */
package com.welvitro.linecount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.ContentSourceString;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.ILexemePattern;

class SourceLinesCounterTest
{
    /** A C-like language: // and block comments, double-quoted strings, a few keywords. */
    private static final IHighlightingSchema C_LIKE = new IHighlightingSchema()
    {
        public String getKey() { return "c"; }
        public String getTitle() { return "C"; }
        public String getDescription() { return ""; }
        public IHighlightingSchema getParentSchema() { return null; }
        public boolean isCaseSensitive() { return false; }
        public List<String> getKeywords() { return Arrays.asList( "int", "return", "if" ); }
        public String getExtraKeywordChars() { return "#"; }
        public Collection<ILexemePattern> getCommentPatterns() { return Arrays.asList( pattern( "//[^\\n]*" ), pattern( "/\\*.*?\\*/", Pattern.DOTALL ) ); }
        public Collection<ILexemePattern> getStringPatterns() { return Collections.singletonList( pattern( "\"(\\\\.|[^\"\\\\])*\"" ) ); }
        public Collection<ILexemePattern> getKeywordPatterns() { return Collections.emptyList(); }
        public Collection<ILexemePattern> getConstantPatterns() { return Collections.singletonList( pattern( "\\b\\d+\\b" ) ); }
        public Collection<ILexemePattern> getFunctionalPatterns() { return Collections.emptyList(); }
        public Collection<ILexemePattern> getInnerPatterns() { return Collections.emptyList(); }
    };

    /**
     * Only the first flag is used, and the regex text doubles as the pattern's title.
     */
    private static ILexemePattern pattern( String regex, int... flags )
    {
        final Pattern compiled = Pattern.compile( regex, flags.length == 0 ? 0 : flags[ 0 ] );
        return new ILexemePattern()
        {
            public String getTitle() { return regex; }
            public Pattern getPattern() { return compiled; }
        };
    }

    /** The SLOC counter as TextLineCounterFactory assembles it: cached lines, line diffs, the schema's syntax. */
    private static ITextLinesCounter counter()
    {
        final ParseLinesCache lines = new ParseLinesCache();
        // Both diff sides are cut into per-line strings from the same cache, so DiffUtils compares
        // whole lines by their text.
        return new SourceLinesCounter( lines::getLines, ( before, after ) -> DiffUtils.computeDifferences( texts( lines.getLines( before ), before ),
                                                                                                         texts( lines.getLines( after ), after ) ),
                                       content -> FileTypeUtils.parseContent( content.getLexicalInfo(), content.getContent() ) );
    }

    /**
     * Cuts each parsed line out of the full content, giving one string per line in order.
     */
    private static String[] texts( List<ParsePoint> lines, IContentSource content )
    {
        final List<String> texts = new ArrayList<String>();
        for ( ParsePoint line : lines )
            texts.add( line.substring( content.getContent() ) );
        return texts.toArray( new String[ 0 ] );
    }

    private static IContentSource source( String text )
    {
        return new ContentSourceString( C_LIKE, text, null );
    }

    @Test
    void commentAndBlankLinesAreNoSourceLines()
    {
        final String before = "// header\n"
                              + "int main() {\n"
                              + "\n"
                              + "  /* a comment\n"
                              + "     over lines */\n"
                              + "  puts(\"// not a comment\");\n"
                              + "  return 0; // done\n"
                              + "}\n";
        // Of the 8 lines, the header comment, the blank line and both block-comment lines drop
        // out. That leaves the main line, the puts line (its "//" sits inside a string), the
        // return line and the closing brace: 4 lines, all added since there is no earlier content.
        final ITextLinesCounter.Counts first = counter().count( null, source( before ) );
        assertEquals( 4, first.lines );
        assertEquals( 4, first.added );

        // a comment edited, a blank line added, one statement changed and one added
        final String after = before.replace( "/* a comment", "/* the comment" ).replace( "int main() {\n", "int main() {\n\n  init();\n" )
                                   .replace( "return 0;", "return 1;" );
        // The comment edit and the new blank line change no count. The init() line adds 1 and the
        // return line counts as modified, so 4 + 1 = 5 lines.
        final ITextLinesCounter.Counts second = counter().count( source( before ), source( after ) );
        assertEquals( 5, second.lines );
        assertEquals( 1, second.added );
        assertEquals( 1, second.modified );
        assertEquals( 0, second.removed );

        // With no later content, all 5 source lines count as removed.
        final ITextLinesCounter.Counts removed = counter().count( source( after ), null );
        assertEquals( 5, removed.removed );
    }

    @Test
    void syntaxSpansFollowThePatternsAndWholeKeywords()
    {
        final String text = "IF x1 return \"/*\" 42 /* int */ #if printf";
        assertEquals( "[Keyword[0,2), Keyword[6,12), String[13,17), Constant[18,20), Comment[21,30)]",
                      FileTypeUtils.parseContent( C_LIKE, text ).toString(), "#if is one word (# is a keyword character), not the keyword if" );
        // A null schema yields no spans at all.
        assertEquals( Collections.emptyList(), FileTypeUtils.parseContent( null, text ) );
    }
}
