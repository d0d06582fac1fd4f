/*
 * Builds a review with two local uploads of src/Lexer.java, whose first upload's previous version
 * is a base outside the review, and a deleted file in the second upload. It then checks what an
 * external diff needs: the link between two versions, the uploads merged into one logical change,
 * the version each default comparison starts from, and the manifest written as properties. All
 * data lives in one embedded engine acquired at the start.
 */
package com.welvitro.ccollab.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.collab.filetypes.CollabDiffConfigManifest;
import com.welvitro.utils.Hashing;

/**
 * A file changed over two local uploads of a review (and another one deleted), opened in an
 * external diff tool: the link, the uploads as one change, the version each default comparison
 * starts from and the manifest of the pair.
 */
class ExternalDiffConfigTest
{
    @Test
    void uploadsOfAReviewComparedOutside() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Lexer" );
        // The base sits in a changelist that is never added to the review. v1 points back to it,
        // and v2 has no previous version set.
        final Version base = version( engine, changelist( engine ), "src/Lexer.java", ChangeType.ADDED, "a\n" );
        final Changelist first = changelist( engine );
        final Version v1 = version( engine, first, "src/Lexer.java", ChangeType.MODIFIED, "a\nb\n" );
        v1.setPreviousVersion( base );
        review.addChangelist( first, alice, false, false, true, false );
        final Changelist second = changelist( engine );
        final Version v2 = version( engine, second, "src/Lexer.java", ChangeType.MODIFIED, "a\nB\n" );
        // An empty DELETED version in the second upload is what the include-deleted flag below
        // tells apart.
        version( engine, second, "src/Old.java", ChangeType.DELETED, "" );
        review.addChangelist( second, alice, false, false, true, false );

        // The link is relative and carries the before version, after version and review ids as
        // query parameters.
        final String url = ExternalDiffConfigServlet.getExternalDiffUrl( review, base, v2 );
        assertTrue( url.startsWith( "externaldiff?" ) && url.contains( "beforeversionid=" + base.getId() )
                    && url.contains( "afterversionid=" + v2.getId() ) && url.contains( "reviewid=" + review.getId() ), url );
        // The path of this version is a web address, and with no before version the link is an
        // empty string.
        final Version page = engine.versionCreateWithMd5( changelist( engine ).getId(), null, "https://example.com/spec", null, null, ChangeType.ADDED,
                                                          FileSource.UNKNOWN, null );
        assertEquals( "", ExternalDiffConfigServlet.getExternalDiffUrl( review, null, page ), "a web page has no file to compare" );

        // The changelists are passed newest first and come back in upload order, first then
        // second. With false the deleted file is left out.
        final LogicalChangelist files = new LogicalChangelistFactory().createLogicalChangelist( false, List.of( second, first ) );
        assertEquals( List.of( first, second ), new ArrayList<Changelist>( files.getChangelists() ), "in upload order" );
        final List<String> paths = new ArrayList<String>();
        // For Lexer.java the current real version is v2, the latest upload.
        for ( LogicalFileHistory history : files.getFileHistories() )
            paths.add( history.getFilePath() + " " + history.getCurrent().getRealVersion().getId() );
        assertEquals( List.of( "src/Lexer.java " + v2.getId() ), paths, "the deleted file left out" );
        // With true the deleted Old.java is kept, which gives 2 histories.
        assertEquals( 2, new LogicalChangelistFactory().createLogicalChangelist( true, List.of( first, second ) ).getFileHistories().size() );

        // By default the comparison starts from the base outside the review, so it covers all the
        // review's changes.
        assertEquals( base, DataModelUtils.getDefaultPrevVersionToDiff( alice, review, v2 ).getRealVersion(), "all changes" );
        alice.setDefaultVersionPreference( DiffViewerDisplayMode.MOST_RECENT );
        // With MOST_RECENT it starts from v1, the previous upload.
        assertEquals( v1, DataModelUtils.getDefaultPrevVersionToDiff( alice, review, v2 ).getRealVersion(), "last commit" );
        final Version elsewhere = version( engine, changelist( engine ), "src/Lexer.java", ChangeType.MODIFIED, "c\n" );
        // A version whose changelist is not in the review has no default comparison, and the
        // result is null.
        assertNull( DataModelUtils.getDefaultPrevVersionToDiff( alice, review, elsewhere ) );

        final CollabDiffConfigManifest manifest = CollabDiffConfigManifestFactory.for2Versions( review, base, v2 );
        // Only the file name goes under before/ in the zip. The src/ folder is dropped.
        assertEquals( "before/Lexer.java", manifest.getBeforePathInZip() );
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        CollabDiffConfigManifestFactory.toStream( manifest, out );
        final Properties read = new Properties();
        // The manifest is written in the properties format, so Properties.load reads it back.
        read.load( new ByteArrayInputStream( out.toByteArray() ) );
        assertEquals( List.of( "Lexer", String.valueOf( base.getId() ), String.valueOf( v2.getId() ), "none", "baselocalchanges" ),
                      List.of( read.getProperty( "review.title" ), read.getProperty( "before.version.id" ), read.getProperty( "after.version.id" ),
                               read.getProperty( "scm.scmsystem.token" ), read.getProperty( "before.scm.version" ) ),
                      "local uploads of a system without atomic changelists have no SCM version" );
    }

    private static Changelist changelist( Engine engine )
    {
        // A local changelist with no id name, the none SCM, a fresh guid and fixed author and
        // host.
        return engine.changelistCreate( null, engine.scmNone(), Hashing.getGuid(), new Date(), "alice", "change", "host-1" );
    }

    private static Version version( Engine engine, Changelist changelist, String path, ChangeType changeType, String text )
    {
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, path, null, null, changeType, FileSource.UNKNOWN, null );
        // The content is set after the version exists, from the UTF-8 bytes of the text.
        version.setContent( text.getBytes( StandardCharsets.UTF_8 ) );
        return version;
    }
}
