/*
 * Builds the threads of a review by grouping its comments and defects on the pair of version id
 * and locator, then carries thread places between versions of a file when ChatThreadSet asks.
 * Lines are carried through a diff of the two versions' text, cached per version pair and
 * comparison options, and pins are handed to a CoordinateLocatorPromoter. getThreadSet also sets
 * the options that later carry calls use, so the options of the latest call apply to every set
 * this factory has made. Histories, line arrays, differences and page digests are kept for the
 * factory's lifetime and never evicted.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;

/**
 * Gathers the comments and defects of a review into threads (one per conversation: a version and
 * a place in it, or the review overall) and carries their places on to other versions of their
 * files: a line through the differences of the two versions' text, a pin to the page with the
 * same image (CoordinateLocatorPromoter). The contents, differences and page images it looks at
 * are kept while the factory lives.
 */
public class ChatThreadSetFactory
{
    private final Review review;
    /** How lines are compared when places are carried on (null: as they are). */
    private DMDiffViewerOptions options;
    /** The histories of the review's files, by path. */
    private final Map<String, LogicalFileHistory> histories = new HashMap<String, LogicalFileHistory>();
    /** The lines of text versions (null for other versions), by version id. */
    private final Map<Integer, String[]> lines = new HashMap<Integer, String[]>();
    /**
     * Differences keyed by both version ids and the three option flags, so the same pair compared
     * under other options gets its own entry.
     */
    private final Map<List<Object>, Diff[]> differences = new HashMap<List<Object>, Diff[]>();
    /**
     * Shared across calls, so each version's page digests are worked out once per factory.
     */
    private final CoordinateLocatorPromoter promoter = new CoordinateLocatorPromoter();

    public ChatThreadSetFactory( Review review )
    {
        this.review = review;
    }

    /**
     * The threads about the versions of the file's history (null: all threads of the review,
     * its overall ones too), each where it was started; lines compared with the options (null:
     * as they are) when threads are carried on to other versions.
     */
    public ChatThreadSet getThreadSet( LogicalFileHistory history, DMDiffViewerOptions options )
    {
        // Replaces the options for every set this factory has already returned, since carry reads
        // this field.
        this.options = options;
        // Linked maps keep the order in which keys first appear, so threads follow the review's
        // comment order, followed by threads that have only defects.
        final Map<List<Object>, List<Comment>> comments = new LinkedHashMap<List<Object>, List<Comment>>();
        final Map<List<Object>, List<Defect>> defects = new LinkedHashMap<List<Object>, List<Defect>>();
        for ( Comment comment : review.getComments() )
        {
            // A list key compares element by element, so two notes share a thread when their
            // version ids match and their locators are equal.
            final List<Object> key = Arrays.<Object>asList( comment.getVersionId(), comment.getLocator() );
            comments.computeIfAbsent( key, k -> new ArrayList<Comment>() ).add( comment );
            // Every key gets an entry in both maps, so looking up defects by a comment key never
            // gives null.
            defects.putIfAbsent( key, new ArrayList<Defect>() );
        }
        for ( Defect defect : review.getDefects() )
        {
            final List<Object> key = Arrays.<Object>asList( defect.getVersionId(), defect.getLocator() );
            defects.computeIfAbsent( key, k -> new ArrayList<Defect>() ).add( defect );
            comments.putIfAbsent( key, new ArrayList<Comment>() );
        }
        final List<ChatThread> threads = new ArrayList<ChatThread>();
        for ( Map.Entry<List<Object>, List<Comment>> entry : comments.entrySet() )
        {
            final ILocator locator = (ILocator) entry.getKey().get( 1 );
            // The Version comes from the thread's first comment, or from its first defect when it
            // has no comments; a null version id makes the thread review-wide.
            final Version version = entry.getKey().get( 0 ) == null ? null : entry.getValue().isEmpty()
                ? defects.get( entry.getKey() ).get( 0 ).getVersion() : entry.getValue().get( 0 ).getVersion();
            LogicalVersion logicalVersion = null;
            // With a history given, a version outside it gives null and the thread is dropped
            // below; review-wide threads are dropped in that case too.
            if ( version != null )
                logicalVersion = ( history != null ? history : historyOf( version ) ).getLogicalVersion( version );
            if ( history != null && logicalVersion == null )
                continue;
            // A new thread is shown where it was started, so its locator serves as both the shown
            // place and the origin place.
            threads.add( new ChatThread( logicalVersion, locator, version, locator, entry.getValue(), defects.get( entry.getKey() ) ) );
        }
        return new ChatThreadSet( this, threads );
    }

    /**
     * Reuses a known history that holds the version, else asks the review for one and remembers it
     * by path; a later history with the same path replaces the earlier one in the map.
     */
    private LogicalFileHistory historyOf( Version version )
    {
        for ( LogicalFileHistory history : histories.values() )
            if ( history.getLogicalVersion( version ) != null )
                return history;
        final LogicalFileHistory history = review.getCanonicalLogicalFileHistory( version );
        histories.put( history.getFilePath(), history );
        return history;
    }

    /** The thread shown on the other version of its file, at its place carried on there. */
    ChatThread carry( ChatThread thread, LogicalVersion to )
    {
        // A thread already on the target version is returned itself, not copied.
        if ( thread.getLogicalVersion().equals( to ) )
            return thread;
        // The origin and the notes stay the same; the place is mapped from where the thread is
        // shown now, not from where it was started.
        return new ChatThread( to, mapLocator( options, thread.getLocator(), thread.getLogicalVersion(), to ), thread.getOriginVersion(),
                               thread.getOriginLocation(), thread.getComments(), thread.getDefects() );
    }

    /**
     * The place on version to of the place on version from: a line goes where the differences of
     * the two texts (lines compared with the options, null: as they are) move it, a changed or
     * deleted line to the first line that replaced it (or followed it); a pin to the page with the
     * same image (the file overall when version to has no page for it); other places stay. A place
     * that can't be carried on (the content is not stored or not text, the pages can't be read)
     * stays as it is.
     */
    public ILocator mapLocator( DMDiffViewerOptions options, ILocator locator, LogicalVersion from, LogicalVersion to )
    {
        if ( from.equals( to ) )
            return locator;
        switch ( locator.getType() )
        {
            case LINE:
                // Lines are compared on the stored versions, so the difference cache is keyed on
                // their ids.
                return mapLine( options, (LineLocator) locator, from.getRealVersion(), to.getRealVersion() );
            case COORDINATE:
                try
                {
                    final CoordinateLocator promoted = promoter.promote( from, to, (CoordinateLocator) locator );
                    // A pin whose page no longer exists in version to becomes the file-overall
                    // place.
                    return promoted == null ? OverallLocator.INSTANCE : promoted;
                }
                catch ( IOException | com.welvitro.ccollab.binary.BinaryFileConversionException e )
                {
                    // When the pages can't be rendered, the pin stays where it was.
                    return locator;
                }
            default:
                return locator;
        }
    }

    private ILocator mapLine( DMDiffViewerOptions options, LineLocator locator, Version from, Version to )
    {
        final String[] before = lines( from );
        final String[] after = lines( to );
        // Non-text or unreadable content on either side leaves the line unchanged.
        if ( before == null || after == null )
            return locator;
        // An empty target has no line to point to, so the thread moves to the file as a whole.
        if ( after.length == 0 )
            return OverallLocator.INSTANCE;
        // With null options the flag slots hold null, so that comparison gets a separate key from
        // one with all three flags set to false.
        final List<Object> key = Arrays.<Object>asList( from.getId(), to.getId(), options == null ? null : options.getIgnoreWhitespaces(),
                                                        options == null ? null : options.getIgnoreCapitalization(),
                                                        options == null ? null : options.getIgnoreSequenceNumber() );
        Diff[] diffs = differences.get( key );
        if ( diffs == null )
        {
            diffs = DiffUtils.computeDifferences( compared( before, options ), compared( after, options ) );
            differences.put( key, diffs );
        }
        // Locator lines count from 1, while diff indices count from 0.
        final int index = locator.getLineNumber() - 1;
        int offset = 0;
        // offset holds the shift left by the last hunk that ends before the line.
        for ( Diff diff : diffs )
        {
            // A hunk starting after the line ends the walk, and the line keeps the last offset.
            if ( index < diff.prevStartIdx )
                break;
            if ( index < diff.prevStartIdx + diff.getLinesDeleted() )
                return new LineLocator( Math.min( diff.currStartIdx, after.length - 1 ) + 1 );
            offset = diff.currStartIdx + diff.getLinesInserted() - diff.prevStartIdx - diff.getLinesDeleted();
        }
        // The limits keep the result between 1 and after.length, so a line beyond the end of a
        // shortened file goes to its last line.
        return new LineLocator( Math.max( 0, Math.min( index + offset, after.length - 1 ) ) + 1 );
    }

    /** The lines as the options compare them: without whitespace, in lower case, without the COBOL sequence number columns (1-6, 73-). */
    public static String[] compared( String[] lines, DMDiffViewerOptions options )
    {
        // Null options return the same array, not a copy.
        if ( options == null )
            return lines;
        final String[] result = new String[lines.length];
        for ( int i = 0; i < lines.length; i++ )
        {
            String line = lines[i];
            if ( options.getIgnoreSequenceNumber() )
                line = line.length() <= 6 ? "" : line.substring( 6, Math.min( line.length(), 72 ) );
            if ( options.getIgnoreWhitespaces() )
                line = line.replaceAll( "\\s+", "" );
            // Locale.ROOT keeps lower-casing the same whatever the server's default locale.
            if ( options.getIgnoreCapitalization() )
                line = line.toLowerCase( Locale.ROOT );
            result[i] = line;
        }
        return result;
    }

    /** The lines of a text version whose content is stored, else null. */
    private String[] lines( Version version )
    {
        // Uses containsKey rather than a null check, because null is cached for versions without
        // text and must not cause another read.
        if ( lines.containsKey( version.getId() ) )
            return lines.get( version.getId() );
        String[] text = null;
        // Reads only stored content that is none of the listed non-text kinds.
        if ( version.isContentAvailable() && !version.isDocument() && !version.isSpreadsheet() && !version.isImage() && !version.isBinary() )
        {
            try
            {
                text = version.getContentAsLines();
            }
            catch ( IOException e )
            {
                // A failed read caches null, so this factory does not read the version again.
                text = null;
            }
        }
        lines.put( version.getId(), text );
        return text;
    }
}
