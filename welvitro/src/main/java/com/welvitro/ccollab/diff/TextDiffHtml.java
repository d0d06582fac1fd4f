/*
 * Computes the line diff of two versions once, in the constructor, and then renders it to HTML as
 * often as asked, with visitors chosen through the static factories table and side. The
 * constructor loads each version's content source and parsed lines from the shared caches,
 * compares the line texts and prepares one colouring recipe per side. Every render call builds a
 * fresh visitor over a new StringWriter and may wrap it in a LinesOfInterestFilter. A DiffEmitter
 * then walks the stored diffs into that visitor. All fields are final and set only in the
 * constructor, so one instance serves any number of render calls.
 */
package com.welvitro.ccollab.diff;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.coloring.VersionContentSourceFactory;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

/**
 * The text diff of two versions as the web client shows it: the line differences (compared as the
 * options say) and the HTML table sections that the diff visitors write, with the lines coloured by
 * the highlighting schema of the file when asked and one is configured.
 */
public class TextDiffHtml
{
    /** The markup that lets a browser break a long run of text when lines wrap (a zero-width space). */
    private static final String WRAP_INSERT = "&#8203;";
    /** After how many characters without white space a wrapped line may break. */
    private static final int WRAP_WIDTH = 40;

    /**
     * Content sources and parsed lines of the older (prev) and newer (curr) version. They are kept
     * for DiffEmitter, which is given both the content and the line boundaries.
     */
    private final IContentSource prevSource;
    private final IContentSource currSource;
    private final List<ParsePoint> prevLines;
    private final List<ParsePoint> currLines;
    /**
     * The line differences between the compared texts, computed once. getDiffs hands out copies of
     * them.
     */
    private final Diff[] diffs;
    /**
     * Never null: when the diff is not coloured these are empty recipes, so visitors always
     * receive a recipe to apply.
     */
    private final SgmlStringReplacerRecipe prevColorer;
    private final SgmlStringReplacerRecipe currColorer;
    private final boolean colored;

    /**
     * The diff of the versions read in the charset (null: as detected), with the lines compared
     * as the options say, coloured when syntaxColoring is asked and both files have a schema.
     */
    public TextDiffHtml( IHighlightingSchemasManager schemas, Version before, Version after, Charset charset, DMDiffViewerOptions options,
                         boolean syntaxColoring )
    {
        prevSource = VersionContentSourceFactory.createContentSource( schemas, before, charset );
        currSource = VersionContentSourceFactory.createContentSource( schemas, after, charset );
        // Lines come from the application-wide parse-lines cache, not from a fresh parse here.
        prevLines = CodeCollaborator.getInstance().getParseLinesCache().getLines( prevSource );
        currLines = CodeCollaborator.getInstance().getParseLinesCache().getLines( currSource );
        // The diff runs on the line texts after ChatThreadSetFactory.compared has applied the
        // options. The emitter is later given prevLines and currLines themselves.
        diffs = DiffUtils.computeDifferences( ChatThreadSetFactory.compared( texts( prevSource, prevLines ), options ),
                                              ChatThreadSetFactory.compared( texts( currSource, currLines ), options ) );
        final SgmlStringReplacerRecipe prev = syntaxColoring ? colorer( prevSource ) : null;
        final SgmlStringReplacerRecipe curr = syntaxColoring ? colorer( currSource ) : null;
        // Colouring needs both sides. If syntaxColoring is off or either file has no lexical info,
        // neither side is coloured, so the two columns never differ in styling for that reason
        // alone.
        colored = prev != null && curr != null;
        prevColorer = colored ? prev : new SgmlStringReplacerRecipe();
        currColorer = colored ? curr : new SgmlStringReplacerRecipe();
    }

    /**
     * One string per parsed line, cut from the source's content by the ParsePoint's substring. The
     * array index equals the index in lines, so diff positions map back to lines.
     */
    private static String[] texts( IContentSource source, List<ParsePoint> lines )
    {
        final String[] texts = new String[ lines.size() ];
        for ( int i = 0; i < texts.length; i++ )
            texts[ i ] = lines.get( i ).substring( source.getContent() );
        return texts;
    }

    /** The spans of the content's comments, strings, keywords, ... (class = the lexeme's name); null without a schema or over the highlight limit. */
    private static SgmlStringReplacerRecipe colorer( IContentSource source )
    {
        // Without lexical info the file has no schema, and the constructor then treats this side
        // as not coloured.
        if ( source.getLexicalInfo() == null )
            return null;
        // The cache is asked with the content. The lambda builds the recipe from the lexemes that
        // FileTypeUtils.parseContent finds, giving each one a span pair from its start to its end.
        return CodeCollaborator.getInstance().getSyntaxHighlightCache().getMarkup( source.getContent(), content -> {
            final SgmlStringReplacerRecipe recipe = new SgmlStringReplacerRecipe();
            for ( ParsePoint point : FileTypeUtils.parseContent( source.getLexicalInfo(), content ) )
                recipe.addSplittableMarkupElementPair( point.start, point.end, "<span class=\"" + point.type.getName() + "\">", "</span>" );
            return recipe;
        } );
    }

    public ArrayList<Diff> getDiffs()
    {
        // A fresh ArrayList is made on each call, so callers may sort or trim it without touching
        // the stored array.
        return new ArrayList<Diff>( Arrays.asList( diffs ) );
    }

    /** Whether the lines are coloured by a highlighting schema. */
    public boolean isColored()
    {
        return colored;
    }

    /** The visitor that writes one column of both versions, or both versions side by side (wrapped or not). */
    public interface IVisitorFactory
    {
        IDiffVisitor create( HtmlWriter out, SgmlStringReplacerRecipe prevColorer, SgmlStringReplacerRecipe currColorer );
    }

    /** A visitor for the orientation: over/under in one column, else side by side, its lines wrapped when asked. */
    public static IVisitorFactory table( boolean overUnder, com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder order, int tabWidth,
                                         boolean wrapLines )
    {
        // 0 when wrapLines is off. Otherwise WRAP_WIDTH and WRAP_INSERT are passed on to the
        // visitor.
        final int wrapStops = wrapLines ? WRAP_WIDTH : 0;
        if ( overUnder )
            return ( out, prev, curr ) -> new OverUnderDiffVisitor( out, order, tabWidth, wrapStops, WRAP_INSERT, prev, curr );
        return ( out, prev, curr ) -> new DiffTableDiffVisitor( out, order, tabWidth, wrapStops, WRAP_INSERT, prev, curr );
    }

    /** A visitor for one side of the not wrapped side-by-side diff: the newer version's lines, or the older one's. */
    public static IVisitorFactory side( boolean current, int tabWidth )
    {
        // NonWrappedDiffVisitor gets no display order and no wrap settings; current picks which
        // version's lines it writes.
        return ( out, prev, curr ) -> new NonWrappedDiffVisitor( out, current, tabWidth, prev, curr );
    }

    /**
     * The table sections of the whole diff; when skipUnchanged, only numLinesContext unchanged
     * lines are kept around each change and the others are elided.
     */
    public String render( IVisitorFactory factory, boolean skipUnchanged, int numLinesContext )
    {
        return render( factory, 0, 0, null, skipUnchanged ? new ArrayList<Integer>() : null, numLinesContext );
    }

    /** The table sections of the numLines lines that follow the given lines (1-based) of the newer and the older version. */
    public String renderContext( IVisitorFactory factory, int startCurrLine, int startPrevLine, int numLines )
    {
        // No filter here: all numLines lines after the starting lines are written.
        return render( factory, startCurrLine, startPrevLine, numLines, null, 0 );
    }

    /**
     * The table sections of the context specs ("aboveAfterLine,aboveBeforeLine,numLinesSkipped,lines"
     * separated by ';', the lines separated by '.', see TextContextSpec.encodeMulti): of each gap
     * of skipped lines, the lines with conversations and numLinesContext lines around them, the
     * rest elided again.
     */
    public List<String> renderContexts( IVisitorFactory factory, String contextSpecs, int numLinesContext )
    {
        final List<String> result = new ArrayList<String>();
        for ( String spec : contextSpecs.split( ";" ) )
        {
            // The -1 limit keeps trailing empty fields, so "12,10,30," gives four parts with an
            // empty fourth. The check below turns that into an empty list, which still installs
            // the filter.
            final String[] parts = spec.split( ",", -1 );
            final List<Integer> lines = new ArrayList<Integer>();
            if ( parts.length > 3 && !parts[ 3 ].isEmpty() )
                for ( String line : parts[ 3 ].split( "\\." ) )
                    lines.add( Integer.valueOf( line ) );
            // A field that is not an integer makes parseInt or valueOf throw
            // NumberFormatException, which ends the whole call. Fewer than three fields throw
            // ArrayIndexOutOfBoundsException.
            result.add( render( factory, Integer.parseInt( parts[ 0 ] ), Integer.parseInt( parts[ 1 ] ), Integer.valueOf( parts[ 2 ] ), lines,
                                numLinesContext ) );
        }
        return result;
    }

    private String render( IVisitorFactory factory, int startCurrLine, int startPrevLine, Integer maxLines, List<Integer> linesOfInterest,
                           int numLinesContext )
    {
        final StringWriter text = new StringWriter();
        // Each call gets its own writer and visitor, so renders share no output state.
        IDiffVisitor visitor = factory.create( new HtmlWriter( text, null ), prevColorer, currColorer );
        // null means no filtering. A list, even an empty one, wraps the visitor so that unchanged
        // lines outside numLinesContext of a change or a line of interest are elided.
        if ( linesOfInterest != null )
            visitor = new LinesOfInterestFilter( visitor, linesOfInterest, numLinesContext, 1 );
        // The emitter starts at the given lines, covers at most maxLines lines when that is not
        // null, and writes through the visitor into text.
        new DiffEmitter( prevSource, currSource, prevLines, currLines, diffs, startCurrLine, startPrevLine, maxLines ).emitDiffs( visitor );
        return text.toString();
    }
}
