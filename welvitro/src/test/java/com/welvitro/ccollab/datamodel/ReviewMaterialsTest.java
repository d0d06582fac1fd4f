/*
 * Checks how files added to a review are paired with earlier versions and found again, on engines
 * taken from the shared test manager. One test uploads the same path in changelists from two
 * hosts. It asks the helpers for each upload's previous version, first from the review and then
 * from a temporary storage that the request fills. The other test builds a Git changelist from the
 * client proxies and looks it up as a trigger would: by changelist id, creator and SCM
 * configuration. The upload helper makes versions that carry only paths and a revision, so nothing
 * here depends on file content.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.utils.LocalFileVersion;
import com.welvitro.ccollab.datamodel.utils.TempVersionsStorage;
import com.welvitro.ccollab.jsonrpc.impl.common.ScmChangelistProxy;
import com.welvitro.ccollab.jsonrpc.impl.common.ScmClientConfigurationProxy;
import com.welvitro.ccollab.jsonrpc.impl.common.ScmConnectionParametersProxy;
import com.welvitro.ccollab.jsonrpc.impl.utils.ReviewServiceHelper;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.utils.Hashing;

/** Files added to a review: the versions they are compared with, the host's local files, the changelist log, and the trigger's finders. */
class ReviewMaterialsTest
{
    /**
     * Every version is an UPLOADED one with revision 1 and an unknown source, and the local path
     * may be null when there is no host copy.
     */
    private static Version upload( Engine engine, Changelist changelist, String path, String localPath )
    {
        return engine.versionCreateWithMd5( changelist.getId(), null, path, localPath, "1", ChangeType.UPLOADED, FileSource.UNKNOWN, null );
    }

    /** A local upload is compared with the review's latest version of its path, or with the upload's own earlier one; the host's files are listed. */
    @Test
    void localUploadsFindTheirPreviousVersions() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User erin = engine.userCreate( "erin" );
        final Review review = engine.reviewCreate( erin, "Local files" );
        // The changelist belongs to the no-SCM system, has no changelist id and gets a fresh GUID.
        final Changelist round1 = engine.changelistCreate( null, engine.scmNone(), Hashing.getGuid(), new Date(), "erin", "", "host-1" );
        final Version first = upload( engine, round1, "a.txt", "/home/erin/a.txt" );
        // addChangelist returns null here, as it does again for the second round.
        assertNull( review.addChangelist( round1, erin, false, false, true, false ) );
        assertEquals( first, round1.getVersionByFilePath( "a.txt" ) );
        assertNull( round1.getVersionByFilePath( "b.txt" ) );

        // The storage starts empty for this review, so the lookup uses the review's latest version
        // of the path.
        final TempVersionsStorage storage = ReviewServiceHelper.createTempVersionsStorage( review );
        assertEquals( first, ReviewServiceHelper.findPreviousFileVersion( null, null, engine.scmNone(), null, erin, review, "a.txt", storage ) );
        final Scm git = engine.scmByServerConfiguration( GitSystem.INSTANCE, ScmConnectionParameters.fromList( Collections.singletonList( "https://example.org/r.git" ) ) );
        assertNull( ReviewServiceHelper.findPreviousFileVersion( null, null, git, null, erin, review, "a.txt", storage ), "only local uploads" );

        // the same request holds two rounds of a.txt: the second is compared with the first of the request
        final Changelist round2 = engine.changelistCreate( null, engine.scmNone(), Hashing.getGuid(), new Date(), "erin", "", "host-2" );
        final Version second = upload( engine, round2, "a.txt", "C:\\work\\a.txt" );
        // Before the storage holds anything, the second round's upload is paired with the first
        // round's version, which is already in the review.
        assertEquals( first, LocalFileVersion.findPreviousFileVersion( review, "a.txt", storage, second.getId() ) );
        // Once the request records its versions, a later upload of the same path is compared with
        // the newest earlier one: third with second, while second still goes back to first.
        storage.addVersions( first, second );
        final Version third = upload( engine, round2, "a.txt", "C:\\work\\a.txt" );
        assertEquals( second, LocalFileVersion.findPreviousFileVersion( review, "a.txt", storage, third.getId() ) );
        assertEquals( first, LocalFileVersion.findPreviousFileVersion( review, "a.txt", storage, second.getId() ), "never a later upload" );
        assertNull( LocalFileVersion.findPreviousFileVersion( review, "b.txt", storage, third.getId() ) );

        assertNull( review.addChangelist( round2, erin, false, false, true, false ) );
        // Local paths are listed per host: the first host gave the Unix path, the second host gave
        // the Windows path twice, and an unknown host gives an empty list.
        assertEquals( Arrays.asList( "/home/erin/a.txt" ), engine.reviewLocalFilePaths( review, "host-1" ) );
        assertEquals( Arrays.asList( "C:\\work\\a.txt" ), engine.reviewLocalFilePaths( review, "host-2" ), "each path once" );
        assertTrue( engine.reviewLocalFilePaths( review, "host-3" ).isEmpty() );
        manager.putBack( engine, true );
    }

    /** A trigger's changelist finds the reviews holding it (of its server's configuration) and the files they lack; the changelist log is kept. */
    @Test
    void triggerFindsTheReviewsOfItsChangelist() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User erin = engine.userCreate( "erin" );
        final ScmConfig config = engine.scmConfigCreate( GitSystem.INSTANCE );
        // The configuration matches servers whose URL fits the pattern; the Git server built from
        // the proxies below has such a URL and is associated with it.
        config.setScmMatchingPatterns( new ScmMatchingPatterns( Pattern.compile( "https://example\\.org/.*" ), null, null, null, null ) );
        config.save( true );
        assertEquals( 1, engine.scmConfigsGetQuantity( GitSystem.INSTANCE, null ) );
        assertEquals( 0, engine.scmConfigsGetQuantity( GitSystem.INSTANCE, true ) );

        // The proxies carry what a client sends, namely a changelist id plus the SCM system and
        // the server's connection parameters, and scmByAtomicChange turns them into an Scm.
        final ScmChangelistProxy change = new ScmChangelistProxy();
        change.setId( "abc123" );
        final ScmClientConfigurationProxy client = new ScmClientConfigurationProxy();
        client.setScmSystem( GitSystem.INSTANCE );
        final ScmConnectionParametersProxy parameters = new ScmConnectionParametersProxy();
        parameters.setList( Arrays.asList( "https://example.org/r.git" ) );
        client.setServerConfiguration( parameters );
        change.setClientConfiguration( client );
        final Scm git = engine.scmByAtomicChange( change );
        assertTrue( git.isAssociatedWith( config ) );

        final Review review = engine.reviewCreate( erin, "Commit" );
        // Both uploads have the same changelist id and the same date of 1000 ms, so the date alone
        // cannot be what picks the later one and orders it last.
        final Changelist upload1 = engine.changelistCreate( "abc123", git, null, new Date( 1000L ), "erin", "fix", null );
        upload( engine, upload1, "src/A.java", null );
        final Changelist upload2 = engine.changelistCreate( "abc123", git, null, new Date( 1000L ), "erin", "fix", null );
        upload( engine, upload2, "src/A.java", null );
        review.addChangelist( upload1, erin, false, false, true, false );
        review.addChangelist( upload2, erin, false, false, true, false );
        assertEquals( upload2, review.getMostRecentChangelist( "abc123" ), "the later upload" );
        assertNull( review.getMostRecentChangelist( "def456" ) );
        assertTrue( upload1.compareTo( upload2 ) < 0 );

        // The finder takes a limit, an optional creator, the changelist id and an optional
        // configuration. A null creator or configuration still finds the review, while another
        // creator, an unknown id or an unrelated configuration finds nothing.
        assertEquals( Arrays.asList( review ), engine.reviewsFind( 100, null, "abc123", config ) );
        assertEquals( Arrays.asList( review ), engine.reviewsFind( 100, null, "abc123", null ) );
        assertTrue( engine.reviewsFind( 100, engine.userCreate( "frank" ), "abc123", null ).isEmpty(), "another creator" );
        assertTrue( engine.reviewsFind( 100, null, "def456", null ).isEmpty() );
        final ScmConfig other = engine.scmConfigCreate( GitSystem.INSTANCE );
        assertTrue( engine.reviewsFind( 100, null, "abc123", other ).isEmpty(), "a server of another configuration" );

        // With the flag false, a backslashed, lower-case path with a leading separator still finds
        // src/A.java; with the flag true it does not.
        assertEquals( "src/A.java", Version.findVersionByFilePathNormalized( review.getMostRecentVersions(), "\\src\\a.java", false ).getFilePath() );
        assertNull( Version.findVersionByFilePathNormalized( review.getMostRecentVersions(), "\\src\\a.java", true ) );
        assertNull( Version.findVersionByFilePathNormalized( review.getMostRecentVersions(), "src/B.java", false ) );

        assertTrue( review.getChangelistLog().isEmpty() );
        // Each call replaces the log, and after the engine is put back and another one acquired,
        // only the last list is read, in the order it was given.
        review.setChangelistLog( Arrays.asList( "c3", "c2" ) );
        review.setChangelistLog( Arrays.asList( "c4", "c3", "c2" ) );
        manager.putBack( engine, true );
        final Engine engine2 = manager.acquire();
        assertEquals( Arrays.asList( "c4", "c3", "c2" ), engine2.loadEngineObjectById( Review.class, review.getId() ).getChangelistLog() );
        manager.putBack( engine2, true );
    }
}
