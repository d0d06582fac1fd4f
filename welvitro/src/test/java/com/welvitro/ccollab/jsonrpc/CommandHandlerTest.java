/*
 * Runs JSON command batches through a JsonService that registers only the Examples service and its
 * implementation, then compares the JSON replies. Replies come back as an array in the order of
 * the commands, and each holds either a result or an errors array with code and message.
 */
package com.welvitro.ccollab.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.jsonrpc.impl.ExamplesImpl;
import com.welvitro.collaborator.json.services.Examples;

/**
 * A batch of commands runs through the handlers of the Examples service: the args become the
 * request type, the result comes back as JSON, and each failing command answers with its error code.
 */
class CommandHandlerTest
{
    /**
     * Built once and shared by every test here. The name "Examples" is the prefix the command
     * names use.
     */
    private static final JsonService SERVICE =
            JsonService.builder().addService( "Examples", Examples.class, ExamplesImpl.class ).build();

    private static JsonNode run( String batch ) throws Exception
    {
        // The context has no engine and no second argument, since the example commands need
        // neither.
        return SERVICE.process( JsonService.MAPPER.readTree( batch ), new CommandContext( null, null ), false );
    }

    @Test
    void argsToRequestAndResultToJson() throws Exception
    {
        JsonNode responses = run( "[{\"command\":\"Examples.echo\",\"args\":{\"echo\":\"hello\"}},"
                                  + "{\"command\":\"Examples.doNothing\"}]" );

        // A command without args that takes no request still answers, with an empty result object.
        assertEquals( "[{\"result\":{\"echo\":\"hello\"}},{\"result\":{}}]", responses.toString() );
    }

    @Test
    void missingArgsOfACommandThatTakesARequest() throws Exception
    {
        // A single command object, not wrapped in an array, still gets an array of replies, so the
        // reply is read at index 0.
        JsonNode error = run( "{\"command\":\"Examples.echo\"}" ).path( 0 ).path( "errors" ).path( 0 );

        assertEquals( "IllegalArgumentException", error.path( "code" ).asText() );
        assertEquals( "The command 'Examples.echo' requires an 'args' object.", error.path( "message" ).asText() );
    }

    @Test
    void unknownCommand() throws Exception
    {
        // An unknown command fails only its own reply, with the code CommandNotFound.
        JsonNode error = run( "[{\"command\":\"Examples.noSuchCommand\",\"args\":{}}]" ).path( 0 ).path( "errors" ).path( 0 );

        assertEquals( "CommandNotFound", error.path( "code" ).asText() );
        assertEquals( "There is no command 'Examples.noSuchCommand'.", error.path( "message" ).asText() );
    }

    @Test
    void errorThrownByTheServiceKeepsItsCode() throws Exception
    {
        // The service throws with the code and message given in the args, and both reach the reply
        // unchanged.
        JsonNode error = run( "{\"command\":\"Examples.simulateError\","
                              + "\"args\":{\"errorCode\":\"ReviewNotFound\",\"errorMessage\":\"no review 7\"}}" )
                .path( 0 ).path( "errors" ).path( 0 );

        assertEquals( "ReviewNotFound", error.path( "code" ).asText() );
        assertEquals( "no review 7", error.path( "message" ).asText() );
    }
}
