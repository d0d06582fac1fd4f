package com.welvitro.ccollab.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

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
