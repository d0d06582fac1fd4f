/*
 * Drives ReviewService through JSON batches on a fresh embedded server with a content store, as a
 * named user who may upload a zip. One test finishes a phase until any activity completes. Another
 * adds a Git changelist from a zip and finds the review by commit and by phase. A third builds the
 * same kind of review directly and checks that a user outside it finds nothing. The helpers put
 * each engine back before the next unit of work, so data created in one unit is visible to the
 * batch that follows.
 */
package com.welvitro.ccollab.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.utils.Hashing;

/**
 * ReviewService commands as a client sends them: a review finished until any activity completes,
 * and a review with a Git commit is found by the commit and its comment, and by its phase among
 * the reviews the user may upload to.
 */
class JsonReviewFindTest
{
    @Test
    void finishUntilAnyActivityCompletesTheReview() throws Exception
    {
        // No zip is needed here. Only the reply of the fifth command is checked: after the second
        // finish, which passes until ANY, the review reads COMPLETED.
        final JsonNode replies = run( null, "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"alice\",\"title\":\"Parser\"}},"
            + "{\"command\":\"ReviewService.setAssignments\",\"args\":{\"reviewId\":1,\"assignments\":[{\"user\":\"alice\",\"role\":\"REVIEWER\"}]}},"
            + "{\"command\":\"ReviewService.finishReviewPhase\",\"args\":{\"reviewId\":1}},"
            + "{\"command\":\"ReviewService.finishReviewPhase\",\"args\":{\"reviewId\":1,\"until\":\"ANY\"}},"
            + "{\"command\":\"ReviewService.findReviewById\",\"args\":{\"reviewId\":1}}" );
        assertEquals( "COMPLETED", replies.path( 4 ).path( "result" ).path( "reviewPhase" ).asText(), replies.toString() );
    }

    @Test
    void findsTheReviewOfAGitCommit() throws Exception
    {
        final String content = "one\n";
        // The zip entry is named by the content's MD5, the same value the version's md5 field
        // gives. This ties the uploaded bytes to the version in addFiles.
        final String md5 = Hashing.getMD5( content.getBytes( StandardCharsets.UTF_8 ) );
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream at the end of the try finishes the archive before its bytes are taken
        // below.
        try ( ZipOutputStream out = new ZipOutputStream( zip ) )
        {
            out.putNextEntry( new ZipEntry( md5 ) );
            out.write( content.getBytes( StandardCharsets.UTF_8 ) );
        }
        // A single fragment names the repository in both addFiles and the search, so both refer to
        // the same SCM.
        final String git = "\"scmToken\":\"GIT\",\"scmConnectionParameters\":[\"git\",\"/srv/parser\"]";
        final JsonNode replies = run( zip.toByteArray(), "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"alice\",\"title\":\"Parser\"}},"
            + "{\"command\":\"ReviewService.addFiles\",\"args\":{\"reviewId\":1,\"zipName\":\"files.zip\",\"changelists\":[{" + git
            + ",\"commitInfo\":{\"comment\":\"Fix the parser\",\"author\":\"alice\",\"scmId\":\"c0ffee\"},\"versions\":[{\"md5\":\"" + md5
            + "\",\"scmPath\":\"src/Parser.java\",\"scmVersionName\":\"c0ffee\",\"action\":\"ADDED\",\"source\":\"CHECKEDIN\"}]}]}},"
            + "{\"command\":\"ReviewService.findReviewsByScmChangelist\",\"args\":{" + git + ",\"scmId\":\"c0ffee\",\"reviewIdRegex\":\"parser\"}},"
            + "{\"command\":\"ReviewService.getReviewsCanUploadChangelists\",\"args\":{\"reviewPhase\":\"PLANNING\"}}" );
        // The search by scmId c0ffee with the review-id pattern finds the one review.
        assertEquals( 1, replies.path( 2 ).path( "result" ).path( "reviews" ).size(), replies.toString() );
        // The new review counts as one the user may still upload changelists to, in the PLANNING
        // phase.
        assertEquals( 1, replies.path( 3 ).path( "result" ).path( "reviews" ).size(), replies.toString() );
    }

    /** A search by a commit leaves out the reviews of the commit that the user may not see. */
    @Test
    void findsByACommitOnlyTheReviewsTheUserMaySee() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.withContentStore();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        // The token and connection parameters match the JSON fragment used elsewhere in this
        // class, giving a Git SCM at the same path.
        final Scm scm = engine.scmByServerConfiguration( ScmUtils.getScmSystemFromToken( "git" ), ScmConnectionParameters.fromList( Arrays.asList( "git", "/srv/parser" ) ) );
        final Review review = engine.reviewCreate( alice, "Parser" );
        // Access is limited to participants, and the user created below is not one.
        review.setReviewAccess( ReviewAccess.PARTICIPANTS );
        review.addChangelist( engine.changelistCreate( "c0ffee", scm, null, new Date(), "alice", "Fix the parser", null ), alice, true, true, true, true );
        engine.userCreate( "bob" );
        // Putting the engine back stores the review before the second user's batch runs in a new
        // unit of work.
        manager.putBack( engine, true );
        final JsonNode replies = run( manager, "bob", null, "{\"command\":\"ReviewService.findReviewsByScmChangelist\",\"args\":{"
            + "\"scmToken\":\"GIT\",\"scmConnectionParameters\":[\"git\",\"/srv/parser\"],\"scmId\":\"c0ffee\"}}" );
        // The commit has a review, but the searching user may not see it, so the list is empty.
        assertEquals( 0, replies.path( 0 ).path( "result" ).path( "reviews" ).size(), replies.toString() );
    }

    /** The batch of commands of alice, with the zip (if any) uploaded as files.zip. */
    private static JsonNode run( byte[] zip, String commands ) throws Exception
    {
        final IEngineManager manager = EngineTestAccess.withContentStore();
        final Engine engine = manager.acquire();
        engine.userCreate( "alice" );
        manager.putBack( engine, true );
        // The user is stored in a unit of work that is already put back, so userByLogin in the
        // second helper finds the user.
        return run( manager, "alice", zip, commands );
    }

    /** The batch of commands of the user, with the zip (if any) uploaded as files.zip. */
    private static JsonNode run( IEngineManager manager, String login, byte[] zip, String commands ) throws Exception
    {
        final Engine engine = manager.acquire();
        // Every request for files.zip gets a new stream over the same bytes. Any other name, or a
        // batch without a zip, gets null.
        final CommandContext context = new CommandContext( engine, name -> zip != null && "files.zip".equals( name ) ? new ByteArrayInputStream( zip ) : null );
        // The login must name a user stored in an earlier unit of work that was already put back.
        context.setAuthenticatedUser( engine.userByLogin( login ) );
        final JsonNode replies = BaseJsonServlet.makeService().process( JsonService.MAPPER.readTree( "[" + commands + "]" ), context, false );
        manager.putBack( engine, true );
        return replies;
    }
}
