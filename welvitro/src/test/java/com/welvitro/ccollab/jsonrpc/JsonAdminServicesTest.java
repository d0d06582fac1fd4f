package com.welvitro.ccollab.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;

/**
 * The administration commands of the JSON API as the system administrator sends them: a checklist
 * with a checklist custom field (named by its number), edits of a review template and of a role
 * template, and the review reject reasons; what was changed is read back in the next unit of work.
 */
class JsonAdminServicesTest
{
    @Test
    void editsOfTheAdministratorAreKept() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final JsonNode edits = run( manager, "[{\"command\":\"AdminCustomFieldService.createChecklistCustomField\",\"args\":{\"title\":\"Note\",\"type\":\"STRING\","
            + "\"customFieldConfig\":{}}},"
            + "{\"command\":\"AdminChecklistService.createChecklist\",\"args\":{\"title\":\"Style\",\"checklistItems\":[\"Names\"],\"customFieldIds\":[1]}},"
            + "{\"command\":\"AdminTemplateService.editTemplate\",\"args\":{\"id\":1,\"name\":\"Code\",\"commentsDuringReworkEnabled\":false}},"
            + "{\"command\":\"AdminRoleTemplateService.editRoleTemplate\",\"args\":{\"id\":1,\"name\":\"Team\",\"reviewerRole\":{\"name\":\"Checker\"}}},"
            + "{\"command\":\"AdminReviewProcessOptionsService.editReviewProcessOptions\",\"args\":{\"reviewRejectReasons\":[\"Too big\",\"Wrong\"]}}]" );
        assertEquals( "Note", edits.path( 1 ).path( "result" ).path( "customFields" ).path( 0 ).path( "title" ).asText(), edits.toString() );
        assertEquals( 2, edits.path( 4 ).path( "result" ).path( "reviewRejectReasons" ).size(), edits.toString() );

        final JsonNode read = run( manager, "[{\"command\":\"AdminTemplateService.getEnabledTemplates\"},"
            + "{\"command\":\"AdminRoleTemplateService.getRoleTemplates\"}]" );
        final JsonNode template = read.path( 0 ).path( "result" ).path( "templates" ).path( 0 );
        assertEquals( "Code", template.path( "name" ).asText(), read.toString() );
        assertEquals( false, template.path( "commentsDuringReworkEnabled" ).asBoolean() );
        final JsonNode roles = read.path( 1 ).path( "result" ).path( "roleTemplates" ).path( 0 );
        assertEquals( "Team", roles.path( "name" ).asText(), read.toString() );
        assertEquals( "Checker", roles.path( "reviewerRole" ).path( "name" ).asText() );
    }

    /** An edit of a custom field that gives it a new title renames it. */
    @Test
    void customFieldEditRenamesTheField() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        run( manager, "[{\"command\":\"AdminCustomFieldService.createReviewCustomField\",\"args\":{\"title\":\"Ticket\",\"type\":\"STRING\",\"customFieldConfig\":{}}},"
            + "{\"command\":\"AdminCustomFieldService.editReviewCustomField\",\"args\":{\"id\":1,\"title\":\"Issue\",\"type\":\"STRING\",\"customFieldConfig\":{}}}]" );
        final JsonNode read = run( manager, "[{\"command\":\"AdminCustomFieldService.getReviewCustomFields\"}]" );
        assertEquals( "Issue", read.path( 0 ).path( "result" ).path( "customFields" ).path( 0 ).path( "title" ).asText(), read.toString() );
    }

    /** Renaming a template that a review uses keeps its other settings in the copy that replaces it. */
    @Test
    void editOfATemplateInUseKeepsItsSettings() throws Exception
    {
        final JsonNode edits = run( EngineTestAccess.initializedEmbedded(), "[{\"command\":\"AdminTemplateService.editTemplate\",\"args\":{\"id\":1,\"commentsDuringReworkEnabled\":false}},"
            + "{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"admin\",\"title\":\"Parser\"}},"
            + "{\"command\":\"AdminTemplateService.editTemplate\",\"args\":{\"id\":1,\"name\":\"Code\"}}]" );
        final JsonNode copy = edits.path( 2 ).path( "result" );
        assertEquals( "Code", copy.path( "name" ).asText(), edits.toString() );
        assertEquals( false, copy.path( "commentsDuringReworkEnabled" ).asBoolean() );
    }

    /** An edit of a role template without a name keeps the template's name. */
    @Test
    void roleTemplateEditWithoutANameKeepsTheName() throws Exception
    {
        final JsonNode edits = run( EngineTestAccess.initializedEmbedded(),
                                    "[{\"command\":\"AdminRoleTemplateService.editRoleTemplate\",\"args\":{\"id\":1,\"reviewerRole\":{\"name\":\"Checker\"}}}]" );
        assertEquals( "Checker", edits.path( 0 ).path( "result" ).path( "reviewerRole" ).path( "name" ).asText(), edits.toString() );
    }

    /**
     * Events find a remote system that createRemoteSystemIntegration saves after the systems' cache was built (at
     * start-up), the other system of the repository once deleteRemoteSystemIntegration deletes the one they found, and
     * none once setRemoteSystemIntegrationStatus switches its kind's integration off.
     */
    @Test
    void eventsFindIntegrationsCreatedAfterStartUp() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        engine.getSystemGlobals().setEnableGitHubIntegration( true );
        engine.getSystemGlobals().setEnableGitLabIntegration( true );
        RemoteSystemCache.createInstance( engine );
        manager.putBack( engine, true );
        final String repo = "https://github.example.com/acme/widgets";
        final String config = "{\"repoUri\":\"" + repo + "\",\"apiToken\":\"t0ken\"}";
        final String create = "{\"command\":\"SystemAdminService.createRemoteSystemIntegration\",\"args\":{\"token\":\"GITHUB\","
            + "\"title\":\"acme/widgets\",\"config\":" + JsonService.MAPPER.writeValueAsString( config ) + "}}";
        final JsonNode created = run( manager, "[" + create + "," + create.replace( "GITHUB", "GITLAB" ) + "]" );
        assertEquals( created.path( 0 ).path( "result" ).path( "id" ).asInt(), remoteSystemId( manager, repo ), created.toString() );
        final JsonNode deleted = run( manager, "[{\"command\":\"SystemAdminService.deleteRemoteSystemIntegration\",\"args\":{\"id\":"
            + created.path( 0 ).path( "result" ).path( "id" ) + "}}]" );
        assertEquals( created.path( 1 ).path( "result" ).path( "id" ).asInt(), remoteSystemId( manager, repo ), deleted.toString() );
        run( manager, "[{\"command\":\"SystemAdminService.setRemoteSystemIntegrationStatus\",\"args\":{\"remoteSystemToken\":\"GITLAB\",\"status\":false}}]" );
        assertNull( remoteSystemId( manager, repo ) );
    }

    /** The system that an event of the repository finds, in a unit of work of its own. */
    private static Integer remoteSystemId( IEngineManager manager, String repo ) throws Exception
    {
        final Engine engine = manager.acquire();
        final Integer id = RemoteSystemCache.getRemoteSystemId( engine, repo );
        manager.putBack( engine, true );
        return id;
    }

    /** The batch as the system administrator, in a unit of work of its own. */
    private static JsonNode run( IEngineManager manager, String batch ) throws Exception
    {
        final Engine engine = manager.acquire();
        final CommandContext context = new CommandContext( engine, name -> null );
        context.setAuthenticatedUser( engine.userGetSystem() );
        final JsonNode replies = BaseJsonServlet.makeService().process( JsonService.MAPPER.readTree( batch ), context, false );
        manager.putBack( engine, true );
        return replies;
    }
}
