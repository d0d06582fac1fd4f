/*
 * Builds the list of comparisons the diff viewer offers for one file of a review, as
 * DMFileChangeData entries, and picks the one shown first. initialize stores the file's history,
 * version, user and starting mode. generateFileChangesInformation then builds one entry per mode
 * and one commits entry per upload: entry and commitEntry fill the column values, and data chooses
 * the version ids and the change type. The state lives in fields between the two calls, and a
 * second initialize replaces it.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.impl.DMFileChangeData;
import com.welvitro.ccollab.datamodel.client.impl.DMFileChangeInformation;

/**
 * Works out the ways the diff viewer can compare the versions of a file of a review (see
 * DiffViewerDisplayMode): a pair of versions for each mode that the file's history in the review
 * (LogicalFileHistory) supports, one per uploaded version for the commits mode, and the one the
 * viewer starts with (the user's mode). Call initialize before generateFileChangesInformation.
 */
public class FileHistoryChangesHelper
{
    /** The columns of the commits list; the last one is the description. */
    private static final List<String> COLUMNS = Arrays.asList( "Version", "Date", "Author", "Description" );

    /**
     * Null until initialize succeeds; generateFileChangesInformation checks it to enforce the call
     * order.
     */
    private LogicalFileHistory history;
    private Version version;
    private User user;
    private DiffViewerDisplayMode displayMode;

    public FileHistoryChangesHelper()
    {
    }

    /**
     * Takes the history of the version's file in the review, the user whose date format the
     * commits list uses and the mode to start with (null: all changes); false when the version is
     * not in the review.
     */
    public boolean initialize( Review review, Version version, User user, DiffViewerDisplayMode displayMode )
    {
        try
        {
            this.history = review.getCanonicalLogicalFileHistory( version );
        }
        catch ( IllegalArgumentException e )
        {
            // A version outside the review makes the history lookup throw; the fields keep
            // whatever they held before.
            return false;
        }
        this.version = version;
        this.user = user;
        // A null mode falls back to ALL.
        this.displayMode = displayMode == null ? DiffViewerDisplayMode.ALL : displayMode;
        return true;
    }

    /**
     * The version pairs for the modes: all changes (the file before the review, or nothing for an
     * added file, with the latest upload), first vs. last upload (when there were several
     * uploads), the last commit (the latest upload with the version it is compared with) and one
     * entry per uploaded version for the commits mode, the latest first. Merged changes and
     * accepted versions are not recorded for review files, so those modes have no entry. The
     * default is the entry of the initial mode (the latest commit for the commits mode), or all
     * changes when that mode has none; for an upload other than the latest one, its own commit's
     * entry, so that the viewer shows the version it was asked for.
     */
    public DMFileChangeInformation generateFileChangesInformation()
    {
        if ( history == null )
            throw new IllegalStateException( "FileHistoryChangesHelper.initialize was not called or failed" );
        final ArrayList<IFileChangeData> entries = new ArrayList<IFileChangeData>();
        final LogicalVersion current = history.getCurrent();
        // Compares the base with the latest upload; a null base, as for an added file, is handled
        // in data.
        final DMFileChangeData all = entry( DiffViewerDisplayMode.ALL, history.getBase(), current );
        entries.add( all );
        // With a single upload, first and current are the same, so this mode is left out.
        if ( !history.getFirst().equals( current ) )
            entries.add( entry( DiffViewerDisplayMode.FIRST_UPLOADED_LAST_UPLOADED, history.getFirst(), current ) );
        // Compares the latest upload with its previous version, the same pair as that upload's
        // commits entry.
        entries.add( entry( DiffViewerDisplayMode.MOST_RECENT, history.getPrevious( current ), current ) );
        final List<LogicalVersion> uploaded = history.getUploadedVersions();
        // Walked backwards so the newest upload comes first; ordinal is the upload's 1-based place
        // in upload order, so the third of three uploads gets ordinal 3.
        for ( int index = uploaded.size() - 1; index >= 0; index-- )
            entries.add( commitEntry( uploaded.get( index ), index + 1 ) );

        // The first entry with a matching mode wins, so COMMITS picks the latest upload's entry,
        // which is added first among them; a mode with no entry keeps ALL.
        DMFileChangeData initial = all;
        for ( IFileChangeData entry : entries )
            if ( entry.getDiffViewerDisplayMode() == displayMode )
            {
                initial = (DMFileChangeData) entry;
                break;
            }
        // An upload other than the latest overrides the mode; commits entries run newest first at
        // the end of the list, so with 3 uploads, upload index 0 maps to entries.size()-1, the
        // last entry.
        final int asked = uploaded.indexOf( history.getLogicalVersion( version ) );
        if ( asked >= 0 && asked < uploaded.size() - 1 )
            initial = (DMFileChangeData) entries.get( entries.size() - 1 - asked );
        // COLUMNS is copied so the caller gets a list of its own.
        return new DMFileChangeInformation( initial, new ArrayList<String>( COLUMNS ), entries );
    }

    /** The entry of the mode comparing before (null: nothing, see data) with after; its one column value is the mode's name. */
    private DMFileChangeData entry( DiffViewerDisplayMode mode, LogicalVersion before, LogicalVersion after )
    {
        final List<String> values = new ArrayList<String>();
        values.add( mode.getName() );
        return data( mode, values, before, after );
    }

    /**
     * The commits mode's entry of the uploaded version (the ordinal-th upload): the version with
     * the version it is compared with; its values are the columns of the commits list.
     */
    private DMFileChangeData commitEntry( LogicalVersion version, int ordinal )
    {
        final Version real = version.getRealVersion();
        final Changelist changelist = real.getChangelist();
        // Local changelists and those without an SCM identifier are named by their ordinal, the
        // others by that identifier.
        final String title = changelist.isLocal() || changelist.getScmIdentifier() == null
                             ? "Version " + ordinal + " (Local)" : "Version " + changelist.getScmIdentifier();
        final Date date = changelist.getDate();
        final List<String> values = new ArrayList<String>();
        values.add( title );
        // Missing values become empty strings, so every row has all four columns.
        values.add( date == null ? "" : user.getFormattedDateTime( date ) );
        values.add( changelist.getAuthor() == null ? "" : changelist.getAuthor() );
        values.add( changelist.getComment() == null ? "" : changelist.getComment() );
        // Compared with the upload's previous version, so data reports the upload's own change
        // type.
        return data( DiffViewerDisplayMode.COMMITS, values, history.getPrevious( version ), version );
    }

    /**
     * The entry comparing before (null: nothing, after stands on both sides and the client shows it
     * alone, marked with its change) with after: a file deleted at after shows as
     * deleted; without a before version as the first upload changed the file (e.g. added); with
     * after's own previous version as after's change; over several changes as modified.
     */
    private DMFileChangeData data( DiffViewerDisplayMode mode, List<String> values, LogicalVersion before, LogicalVersion after )
    {
        final ChangeType afterType = history.getChangeType( after );
        // For ALL on an added file, before is null, so the first upload's type is reported even
        // after later uploads; with a base that lies several uploads back, the type is MODIFIED.
        final ChangeType changeType = afterType == ChangeType.DELETED ? afterType
            : before == null ? history.getChangeType( history.getFirst() )
            : before.equals( history.getPrevious( after ) ) ? afterType : ChangeType.MODIFIED;
        final Version real = after.getRealVersion();
        final DMFileChangeData data = new DMFileChangeData();
        // Without before, after's id fills both sides, so the client shows one version.
        data.initialize( values, before == null ? real.getId() : before.getRealVersion().getId(), real.getId(), changeType, real.isLocalVersion(), false,
                         mode );
        return data;
    }
}
