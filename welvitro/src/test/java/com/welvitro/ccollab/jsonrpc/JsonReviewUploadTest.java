/*
 * Checks that two local uploads of the same path through ReviewService.addFiles end up as two
 * changelists, and that the second upload is compared with the first. One zip holds both contents,
 * each entry named by the digest of its UTF-8 bytes. The command context hands that zip out only
 * under the name files.zip. A single batch creates the review, uploads twice and reads the
 * versions back, and the assertions look only at the reply to the fourth command.
 */
package com.welvitro.ccollab.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.utils.Hashing;

/**
 * The JSON API as a command-line client uses it: a review is made, two local uploads of a file go
 * in through ReviewService.addFiles (the content in an uploaded zip whose entries are named by
 * their digests), and the second upload comes back compared with the first.
 */
class JsonReviewUploadTest
{
    @Test
    void localUploadsThroughAddFiles() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.withContentStore();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final String first = "one\ntwo\n";
        final String second = "one\n2\nthree\n";
        // Both contents go into one zip, and only the first upload names it. The second upload's
        // content must therefore already be known by its digest when that command runs.
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try ( ZipOutputStream out = new ZipOutputStream( zip ) )
        {
            for ( String content : new String[] { first, second } )
            {
                // The entry name must equal the md5 that upload() puts in the version, or addFiles
                // cannot match the content to the version.
                out.putNextEntry( new ZipEntry( md5( content ) ) );
                out.write( content.getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        // Each lookup of files.zip gets a new stream over the same bytes, so the zip can be read
        // more than once. Any other name gets null.
        final CommandContext context = new CommandContext( engine, name -> "files.zip".equals( name ) ? new ByteArrayInputStream( zip.toByteArray() ) : null );
        context.setAuthenticatedUser( alice );

        // The commands run in array order. reviewId 1 in the later commands relies on createReview
        // making the first review in this store, and reply index 3 is getVersions.
        final JsonNode replies = BaseJsonServlet.makeService().process( JsonService.MAPPER.readTree(
            "[{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"alice\",\"title\":\"Parser\"}},"
            + upload( "files.zip", "first", first, "ADDED" ) + "," + upload( null, "second", second, "MODIFIED" ) + ","
            + "{\"command\":\"ReviewService.getVersions\",\"args\":{\"reviewId\":1}}]" ), context, false );
        manager.putBack( engine, true );

        // One changelist per upload, so a count of 2 means neither upload was merged or dropped.
        final JsonNode changelists = replies.path( 3 ).path( "result" ).path( "changelists" );
        assertEquals( 2, changelists.size(), replies.toString() );
        final JsonNode latest = changelists.path( 1 ).path( "versions" ).path( 0 );
        assertEquals( "LOCAL", latest.path( "source" ).asText() );
        // The base version's md5 is the first content's digest, which shows the second local
        // upload was diffed against the first.
        assertEquals( md5( first ), latest.path( "baseVersion" ).path( "md5" ).asText(), "compared with the first upload" );
    }

    /** ReviewService.addFiles of one local version of src/Parser.java into review 1. */
    private static String upload( String zipName, String comment, String content, String action ) throws Exception
    {
        // The JSON is built by plain concatenation with no escaping, so comment, content and
        // zipName must contain no quotes or backslashes. A null zipName leaves the key out
        // entirely.
        return "{\"command\":\"ReviewService.addFiles\",\"args\":{\"reviewId\":1," + ( zipName == null ? "" : "\"zipName\":\"" + zipName + "\"," )
               + "\"changelists\":[{\"scmToken\":\"NONE\",\"commitInfo\":{\"comment\":\"" + comment + "\",\"author\":\"alice\",\"hostGuid\":\"h1\"},"
               + "\"versions\":[{\"md5\":\"" + md5( content ) + "\",\"scmPath\":\"src/Parser.java\",\"localPath\":\"/home/alice/src/Parser.java\","
               + "\"action\":\"" + action + "\",\"source\":\"LOCAL\"}]}]}}";
    }

    private static String md5( String content ) throws Exception
    {
        // The same digest names the zip entries, fills the md5 field and is compared in the
        // assertion, so all three must come from this one method.
        return Hashing.getMD5( content.getBytes( StandardCharsets.UTF_8 ) );
    }
}
