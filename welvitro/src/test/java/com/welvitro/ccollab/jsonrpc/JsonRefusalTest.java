package com.welvitro.ccollab.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/** Requests the review operations refuse come back as refusals, and leave nothing behind. */
class JsonRefusalTest
{
    /** A defect with a custom field that doesn't exist is refused and not stored. */
    @Test
    void refusedDefectIsNotStored() throws Exception
    {
        final JsonNode replies = run( "alice", "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"alice\",\"title\":\"Parser\"}},"
            + "{\"command\":\"ReviewService.createReviewDefect\",\"args\":{\"reviewId\":1,\"comment\":\"Leaks\",\"customFields\":[{\"name\":\"Nope\",\"value\":[\"x\"]}]}},"
            + "{\"command\":\"ReviewService.getDefects\",\"args\":{\"reviewId\":1}}" );
        assertEquals( "RequestError", replies.path( 1 ).path( "errors" ).path( 0 ).path( "code" ).asText(), replies.toString() );
        assertEquals( 0, replies.path( 2 ).path( "result" ).path( "defects" ).size(), replies.toString() );
    }

    /** An edit of a defect without a comment is refused and keeps the defect's text. */
    @Test
    void defectEditWithoutACommentIsRefused() throws Exception
    {
        final JsonNode replies = run( "alice", "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"alice\",\"title\":\"Parser\"}},"
            + "{\"command\":\"ReviewService.createReviewDefect\",\"args\":{\"reviewId\":1,\"comment\":\"Leaks\"}},"
            + "{\"command\":\"ReviewService.editDefect\",\"args\":{\"defectId\":1}},"
            + "{\"command\":\"ReviewService.getDefects\",\"args\":{\"reviewId\":1}}" );
        assertEquals( "Leaks", replies.path( 3 ).path( "result" ).path( "defects" ).path( 0 ).path( "text" ).asText(), replies.toString() );
    }

    /** Cancelling a review is an administrator's: anyone else gets the refusal's message. */
    @Test
    void cancelOfANonAdministratorIsRefused() throws Exception
    {
        final JsonNode replies = run( "alice", "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"alice\",\"title\":\"Parser\"}},"
            + "{\"command\":\"ReviewService.cancel\",\"args\":{\"reviewId\":1}}" );
        final JsonNode error = replies.path( 1 ).path( "errors" ).path( 0 );
        assertEquals( "RequestError", error.path( "code" ).asText(), replies.toString() );
        assertEquals( "Only administrators can cancel reviews.", error.path( "message" ).asText() );
    }

    /** The replies to the commands, run by the user on a new server. */
    private static JsonNode run( String login, String commands ) throws Exception
    {
        final IEngineManager manager = EngineTestAccess.withContentStore();
        final Engine engine = manager.acquire();
        final User user = engine.userCreate( login );
        final CommandContext context = new CommandContext( engine, null );
        context.setAuthenticatedUser( user );
        final JsonNode replies = BaseJsonServlet.makeService().process( JsonService.MAPPER.readTree( "[" + commands + "]" ), context, false );
        manager.putBack( engine, true );
        return replies;
    }
}
