/*
 * Runs UserService and SessionService commands through the JSON service in batches as the
 * administrator admin2. Each batch gets its own engine, which is acquired and put back around that
 * batch, so what one batch writes is only seen by a later batch after the round trip to the
 * embedded database. Setup that JSON cannot express, such as templates, reviews and changelists,
 * is done on a separate engine and put back before the batches run. admin2() is called from both
 * the setup and the batches and creates the user only once.
 */
package com.welvitro.ccollab.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/**
 * UserService and SessionService as a client uses them, each batch with an engine of its own as
 * the server gives one per request, so that what a batch reads back comes from the database.
 */
class JsonUserServiceTest
{
    /** A created user keeps the guid the client gives (or a generated UUID); the plural defect label is the plural one. */
    @Test
    void createdUsersKeepTheirGuids() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        // bob gets a guid from the client and carol gets none, so the server must generate hers.
        final JsonNode created = batch( manager, "{\"command\":\"UserService.create\",\"args\":{\"login\":\"bob\",\"guid\":\"guid-bob\"}},"
                                                 + "{\"command\":\"UserService.create\",\"args\":{\"login\":\"carol\"}}" );
        // A create returns an empty result, so the guids can only be checked by reading the users
        // back in the next batch.
        assertEquals( "[{\"result\":{}},{\"result\":{}}]", created.toString() );

        final JsonNode replies = batch( manager, "{\"command\":\"UserService.findUserByGuid\",\"args\":{\"userGuid\":\"guid-bob\"}},"
                                                 + "{\"command\":\"UserService.findUserByLogin\",\"args\":{\"login\":\"carol\"}},"
                                                 + "{\"command\":\"UserService.getClientSystemGlobalValues\",\"args\":{\"systemGlobalValuesNames\":[\"defectsLabelPlural\"]}}" );
        assertEquals( "guid-bob", replies.path( 0 ).path( "result" ).path( "guid" ).asText(), replies.toString() );
        // 36 is the length of a UUID in its usual text form: 32 hex digits and 4 hyphens.
        assertEquals( 36, replies.path( 1 ).path( "result" ).path( "guid" ).asText().length(), replies.toString() );
        // Only the names listed in systemGlobalValuesNames are asked for, and the reply is keyed
        // by that same name.
        assertEquals( "Defects", replies.path( 2 ).path( "result" ).path( "systemGlobalValues" ).path( "defectsLabelPlural" ).asText(), replies.toString() );
    }

    /** An edited template subscription is stored: it is found under its new template afterwards. */
    @Test
    void editedTemplateSubscriptionIsStored() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        // The template named Second is saved and put back before the batch, so
        // editTemplateSubscription can find it by name in its own engine.
        engine.reviewTemplateCreate( "Second", "" ).save();
        manager.putBack( engine, true );
        // The create and the edit share a batch. The edit moves admin2's subscription from
        // template 1 to the template named Second.
        batch( manager, "{\"command\":\"UserService.createTemplateSubscription\",\"args\":{\"login\":\"admin2\",\"templateId\":1,\"role\":\"REVIEWER\"}},"
                        + "{\"command\":\"UserService.editTemplateSubscription\",\"args\":{\"login\":\"admin2\",\"templateId\":1,\"newTemplateName\":\"Second\"}}" );

        // The delete goes by the new template name in a fresh engine, so it only succeeds with an
        // empty result if the edit was stored.
        final JsonNode replies = batch( manager, "{\"command\":\"UserService.deleteTemplateSubscription\",\"args\":{\"login\":\"admin2\",\"templateName\":\"Second\"}}" );
        assertEquals( "{}", replies.path( 0 ).path( "result" ).toString(), replies.toString() );
    }

    /** Upload suggestions come best first: the review holding the changelist, then the latest; maxResults keeps the best. */
    @Test
    void suggestedReviewsComeBestFirst() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        final User admin = admin2( engine );
        // The holding review is created first and gets id 1, and Later gets id 2. Expecting [1,2]
        // therefore means the review that holds changelist r42 ranks ahead of the newer review.
        final Review holding = engine.reviewCreate( admin, "Holds r42" );
        holding.addChangelist( engine.changelistCreate( "r42", engine.scmNone(), null, new Date(), "admin2", "", null ), admin, true, true, true, true );
        engine.reviewCreate( admin, "Later" );
        manager.putBack( engine, true );

        final JsonNode replies = batch( manager, "{\"command\":\"UserService.getSuggestedReviews\",\"args\":{\"suggestionType\":\"UPLOAD\",\"changelistId\":\"r42\"}},"
                                                 + "{\"command\":\"UserService.getSuggestedReviews\",\"args\":{\"suggestionType\":\"UPLOAD\",\"changelistId\":\"r42\",\"maxResults\":1}}" );
        final JsonNode all = replies.path( 0 ).path( "result" ).path( "suggestedReviews" );
        // JsonNode.toString of a numeric reviewId gives its plain digits, so the two ids join into
        // a text such as [1,2].
        assertEquals( "[1,2]", "[" + all.path( 0 ).path( "reviewId" ) + "," + all.path( 1 ).path( "reviewId" ) + "]", replies.toString() );
        // With maxResults 1 only the best suggestion is left, and that is still the holding review
        // 1.
        assertEquals( 1, replies.path( 1 ).path( "result" ).path( "suggestedReviews" ).path( 0 ).path( "reviewId" ).asInt(), replies.toString() );
    }

    /** SessionService.login and logout record the time in the user's row. */
    @Test
    void loginAndLogoutAreRecorded() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        // Login and logout run in separate batches and engines. Each time stamp must therefore be
        // saved by its own command.
        batch( manager, "{\"command\":\"SessionService.login\",\"args\":{\"login\":\"admin2\",\"source\":\"cli\"}}" );
        batch( manager, "{\"command\":\"SessionService.logout\",\"args\":{\"login\":\"admin2\",\"ticket\":\"none\"}}" );

        // A fresh engine reads admin2's row as stored, not as cached by either batch.
        final Engine engine = manager.acquire();
        final User admin = engine.userByLogin( "admin2" );
        assertNotNull( admin.getLastLogin() );
        assertNotNull( admin.getLastLogout() );
        manager.putBack( engine, true );
    }

    /** The commands run as the administrator admin2 with an engine of their own. */
    private static JsonNode batch( IEngineManager manager, String commands ) throws Exception
    {
        final Engine engine = manager.acquire();
        // These batches upload nothing, so every stream lookup gives null.
        final CommandContext context = new CommandContext( engine, name -> null );
        context.setAuthenticatedUser( admin2( engine ) );
        // The comma-joined commands are wrapped in brackets to make the JSON array that process
        // expects.
        final JsonNode replies = BaseJsonServlet.makeService().process( JsonService.MAPPER.readTree( "[" + commands + "]" ), context, false );
        manager.putBack( engine, true );
        return replies;
    }

    /** The administrator admin2, made first if missing. */
    private static User admin2( Engine engine )
    {
        // The first call in a test creates admin2 as an administrator and saves it, and later
        // calls in the same store find that row. This lets setup code and batches share the user.
        User admin = engine.userByLogin( "admin2" );
        if ( admin == null )
        {
            admin = engine.userCreate( "admin2" );
            admin.setIsAdministrator( true );
            admin.save();
        }
        return admin;
    }
}
