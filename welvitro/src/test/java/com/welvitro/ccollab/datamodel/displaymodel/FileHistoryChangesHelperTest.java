/*
 * Builds one file's history: a base version outside the review, v1 in a first review changelist
 * pointing back to base, and v2 in a second. FileHistoryChangesHelper is initialized on v2 and
 * lists the diff viewer's modes, each pairing a previous and a current version. The review's own
 * lookups then find the initial and current versions.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.impl.DMFileChangeInformation;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.utils.Hashing;

/**
 * A file uploaded twice to a review, the first upload compared with the file before the review:
 * the diff viewer's modes pair the versions of its history, and the review finds its versions.
 */
class FileHistoryChangesHelperTest
{
    @Test
    void modesOfAFileUploadedTwice() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final Scm scm = engine.scmByServerConfiguration( NoneSystem.INSTANCE, ScmConnectionParameters.fromList( Collections.emptyList() ) );
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Lexer" );
        // The base changelist is never added to the review; v1 reaches it only through
        // setPreviousVersion.
        final Version base = version( engine, engine.changelistCreate( null, scm, Hashing.getGuid(), new Date(), "bob", "before", null ),
                                      ChangeType.UPLOADED );
        final Changelist first = engine.changelistCreate( null, scm, Hashing.getGuid(), new Date(), "alice", "first round", null );
        final Version v1 = version( engine, first, ChangeType.MODIFIED );
        v1.setPreviousVersion( base );
        review.addChangelist( first, alice, false, false, true, false );
        final Changelist second = engine.changelistCreate( null, scm, Hashing.getGuid(), new Date(), "alice", "second round", null );
        // No previous version is set on v2, yet the pairs below show it following v1.
        final Version v2 = version( engine, second, ChangeType.MODIFIED );
        review.addChangelist( second, alice, false, false, true, false );

        final FileHistoryChangesHelper helper = new FileHistoryChangesHelper();
        // A fresh version from a changelist outside the review is not in the review, so initialize
        // returns false.
        assertFalse( helper.initialize( review, base( engine, scm ), alice, null ), "a version not in the review" );
        helper.initialize( review, v2, alice, DiffViewerDisplayMode.MOST_RECENT );
        final DMFileChangeInformation information = helper.generateFileChangesInformation();
        final List<String> pairs = new ArrayList<String>();
        for ( IFileChangeData data : information.getFileChangeDataList() )
            pairs.add( data.getDiffViewerDisplayMode() + " " + name( data.getPreviousVersionId(), base, v1, v2 ) + ">"
                       + name( data.getCurrentVersionId(), base, v1, v2 ) + " " + data.getColumnValues().get( 0 ) );
        // ALL spans the whole history from base, while first-vs-last and most-recent both pair the
        // two uploads. The commit entries list each upload against its predecessor, newest first,
        // so Version 1 is compared with base.
        assertEquals( List.of( "ALL base>v2 All Changes", "FIRST_UPLOADED_LAST_UPLOADED v1>v2 First vs. Last", "MOST_RECENT v1>v2 Last Commit",
                               "COMMITS v1>v2 Version 2 (Local)", "COMMITS base>v1 Version 1 (Local)" ), pairs );
        // The default entry is the mode that was passed to initialize.
        assertEquals( DiffViewerDisplayMode.MOST_RECENT, information.getDefaultChangedData().getDiffViewerDisplayMode() );
        assertEquals( List.of( "Version", "Date", "Author", "Description" ), information.getColumns() );
        // Entry 3 is Version 2's commit, and its fourth column holds the second changelist's
        // description.
        assertEquals( "second round", information.getFileChangeDataList().get( 3 ).getColumnValues().get( 3 ) );

        // With true the answer is v1, the first upload in the review. With false it is base, the
        // version v1 points back to.
        assertEquals( v1.getId(), review.getInitialVersion( v2, true ) );
        assertEquals( base.getId(), review.getInitialVersion( v2, false ) );
        // base is found by its id even though its changelist is not in the review; an unknown id
        // gives null.
        assertEquals( base, review.getVersion( base.getId() ) );
        assertNull( review.getVersion( -1 ) );
        // Starting from base, the canonical history's current version is v2.
        assertEquals( review.getCanonicalLogicalFileHistory( base ).getCurrent().getRealVersion(), v2 );
    }

    private static Version version( Engine engine, Changelist changelist, ChangeType changeType )
    {
        return engine.versionCreateWithMd5( changelist.getId(), null, "src/Lexer.java", null, null, changeType, FileSource.UNKNOWN, null );
    }

    /**
     * Makes a version of the same path in a changelist that is never added to the review.
     */
    private static Version base( Engine engine, Scm scm )
    {
        return version( engine, engine.changelistCreate( null, scm, Hashing.getGuid(), new Date(), "bob", "elsewhere", null ), ChangeType.ADDED );
    }

    /**
     * Maps an id to the label of the version it belongs to. An unmatched id stays a number, so a
     * wrong pairing shows up in the failure message.
     */
    private static String name( int id, Version base, Version v1, Version v2 )
    {
        return id == base.getId() ? "base" : id == v1.getId() ? "v1" : id == v2.getId() ? "v2" : String.valueOf( id );
    }
}
