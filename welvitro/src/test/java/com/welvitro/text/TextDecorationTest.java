/*
 * Checks how user text becomes page markup: the default link and line-break decorator, code-line
 * markup built with SgmlStringReplacerRecipe, the Strings helpers for pages and scripts, and
 * search highlighting. Each expected string shows both the markup added and the escaping done by
 * the content encoder passed to decorate or doReplacement.
 */
package com.welvitro.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.encoders.NopContentEncoder;
import com.welvitro.util.Strings;

class TextDecorationTest
{
    /** The decorator that CollabReusable.getDefaultTextDecorator builds for user text in pages. */
    private static final AbstractTextDecorator DEFAULT = new CompositeTextDecorator( new AbstractTextDecorator[] {
        HyperlinkTextDecorator.INSTANCE, HtmlLineDecorator.INSTANCE } );

    @Test
    void userTextBecomesSafeHtmlWithLinksAndLineBreaks()
    {
        final String html = DEFAULT.decorate( "See www.example.com/a?b=1&c=2.\r\n<script>x</script>", HtmlContentEncoder.INSTANCE );
        assertEquals( "See <a href=\"http&#x3a;&#x2f;&#x2f;www.example.com&#x2f;a&#x3f;b&#x3d;1&amp;c&#x3d;2\" target=\"_blank\">"
                      + "www.example.com&#x2f;a&#x3f;b&#x3d;1&amp;c&#x3d;2</a>.<br/>\n&lt;script&gt;x&lt;&#x2f;script&gt;", html );
        // Null input decorates to an empty string.
        assertEquals( "", DEFAULT.decorate( null, HtmlContentEncoder.INSTANCE ) );

        // HtmlPageController's system messages also let long words wrap
        final CompositeTextDecorator message = new CompositeTextDecorator();
        message.addDecorator( DEFAULT );
        message.addDecorator( new com.welvitro.html.WrappableLineDecorator( "|", 5 ) );
        // A '|' goes in after five characters of an unbroken word, so abcdefgh becomes abcde|fgh,
        // while the short word ij stays whole.
        assertEquals( "abcde|fgh ij", message.decorate( "abcdefgh ij", NopContentEncoder.INSTANCE ) );
    }

    @Test
    void codeLineMarkupKeepsColumnsWrapsAndNestsOverlappingPairs()
    {
        // the steps CodeMarkupUtils.getFullMarkup takes for one line of code
        final SgmlStringReplacerRecipe colorer = new SgmlStringReplacerRecipe();
        colorer.addSplittableMarkupElementPair( 0, 6, "<b>", "</b>" );     // "x\t<abc"
        // The line's recipe covers columns 0 to 9 and carries the bold pair from the colourer, as
        // the expected output shows.
        final SgmlStringReplacerRecipe line = colorer.getSubSgmlRecipe( 0, 9 );
        // The italic pair starts inside bold and ends after it. It is therefore closed at </b> and
        // reopened afterwards: <i>b|c</i></b><i>&nbsp;d</i>.
        line.addSplittableMarkupElementPair( 4, 8, "<i>", "</i>" );        // "bc d" crosses </b>
        final String text = "x\t<abc d";
        SgmlStringReplacerRecipe.addSgmlEntityReplacements( line, text );
        // With tab width 4, the tab after x at column 1 fills to column 4 as three &nbsp;, and the
        // space before d also becomes &nbsp;.
        SgmlStringReplacerRecipe.addExpandedTabsAndSpaces( line, text, 4 );
        // A wrap mark goes after every three characters of a word, so within "<abc" the '|' falls
        // between b and c.
        SgmlStringReplacerRecipe.addOptionalWordWraps( line, text, "|", 3 );
        assertEquals( "<b>x&nbsp;&nbsp;&nbsp;&lt;a<i>b|c</i></b><i>&nbsp;d</i>", line.doReplacement( text, NopContentEncoder.INSTANCE ) );

        // an empty pair (the intraline insertion marker) is written whole
        final SgmlStringReplacerRecipe marker = new SgmlStringReplacerRecipe();
        // Start equals end, so there is no text to split across, and both tags go whole between b
        // and c.
        marker.addSplittableMarkupElementPair( 2, 2, "<s>&raquo;", "</s>" );
        assertEquals( "ab<s>&raquo;</s>cd", marker.doReplacement( "abcd", NopContentEncoder.INSTANCE ) );
    }

    @Test
    void stringsJoinQuoteAndEscapeForPagesAndScripts()
    {
        final java.util.List<String> products = java.util.Arrays.asList( "Free", "Team", "Enterprise" );
        // With true, three items are joined by commas and ", or"; with false, two items are joined
        // by "and"; a single item stands alone.
        assertEquals( "Free, Team, or Enterprise", Strings.joinHumanReadable( products, p -> p, true ) );
        assertEquals( "Free and Team", Strings.joinHumanReadable( products.subList( 0, 2 ), p -> p, false ) );
        assertEquals( "Free", Strings.joinHumanReadable( products.subList( 0, 1 ), p -> p, true ) );

        // Doubled apostrophes print as one, and {0} takes the first argument.
        assertEquals( "Saved changes to 'Review' template.", Strings.substitute( "Saved changes to ''{0}'' template.", new String[] { "Review" } ) );
        // The result is single-quoted, with quotes and the newline backslash-escaped. < and > are
        // written as \x3C and \x3E, so the output never contains </script>.
        assertEquals( "'a\\'b\\\"c\\n\\x3C/script\\x3E'", Strings.encodeJsStringInScript( "a'b\"c\n</script>" ) );
        // Null gives the unquoted script literal null.
        assertEquals( "null", Strings.encodeJsStringInScript( null ) );
        // A leading digit gets an underscore prefix, and the space and dash become underscores.
        assertEquals( "_1st_field_name", Strings.toJavaIdentifier( "1st field-name" ) );
        // A difference only in letter case does not change the identifier.
        assertEquals( Strings.toJavaIdentifier( "Visible on Phases" + "VisiblePhase" ), Strings.toJavaIdentifier( "visible on phases" + "VisiblePhase" ) );
        // Lines are trimmed and blank ones dropped, leaving only UTF-8 and ISO-8859-1.
        assertEquals( 2, Strings.breakIntoLines( " UTF-8 \r\n\r\nISO-8859-1\n" ).length );
        // The limit counts the dots: seven characters are four of text plus "...".
        assertEquals( "abcd...", Strings.getLimitedLengthString( "abcdefghij", 7 ) );
        // Values are form-encoded, a space as + and & and = as %26 and %3D, and the LinkedHashMap
        // keeps the parameters in insertion order.
        assertEquals( "go?page=a+b&x=%26%3D", "go?" + Strings.urlParamsEncode( new java.util.LinkedHashMap<String, String>()
        {{
            put( "page", "a b" );
            put( "x", "&=" );
        }} ) );
    }

    /** Search results highlight what was searched for, in any case; the null decorator only encodes. */
    @Test
    void searchHighlightsAndPlainText()
    {
        final AbstractTextDecorator highlight = new HighlightSubstringTextDecorator( "foo", "<b>", "</b>" );
        // Matching ignores case but keeps the text's own case (Foo), and the text between matches
        // is still encoded.
        assertEquals( "<b>Foo</b>bar&lt;<b>foo</b>", highlight.decorate( "Foobar<foo", HtmlContentEncoder.INSTANCE ) );
        assertEquals( "a&lt;b", NullTextDecorator.INSTANCE.decorate( "a<b", HtmlContentEncoder.INSTANCE ) );
    }
}
