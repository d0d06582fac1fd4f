/*
 * Sorts an Azure DevOps service hook body into the kind of event it is, by its eventType. For pull
 * request changes it also looks at the resource status and the message text, so that the caller
 * can pick the processor method to run.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads the service hook events that Azure DevOps sends to the server.
 */
public final class AzureGitUtil
{
    /** What an event asks of the server. */
    public enum EventType
    {
        PUSH, PR_CREATED, PR_UPDATE, PR_CLOSE, PR_REOPEN, PR_COMMENTED, WORK_ITEM_UPDATED, WORK_ITEM_DELETED
    }

    private AzureGitUtil()
    {
    }

    /**
     * The kind of the event by its "eventType". A pull request that was completed (merged) or
     * abandoned is closed; one made active again ("reactivated") is reopened; any other change of
     * it is an update.
     *
     * @throws IOException when the body is no JSON
     * @throws IllegalArgumentException for an event the server does not handle
     */
    public static EventType defineEventType( String json ) throws IOException
    {
        JsonNode event = new ObjectMapper().readTree( json );
        String eventType = event.path( "eventType" ).asText();
        String status = event.path( "resource" ).path( "status" ).asText();
        switch ( eventType )
        {
            case "git.push":
                return EventType.PUSH;
            case "git.pullrequest.created":
                return EventType.PR_CREATED;
            // Merge events are sorted exactly like updates.
            case "git.pullrequest.merged":
            case "git.pullrequest.updated":
                // Closing wins over reopening: a status of completed or abandoned gives PR_CLOSE
                // whatever the message says.
                if ( "completed".equals( status ) || "abandoned".equals( status ) )
                    return EventType.PR_CLOSE;
                // Reactivation is told only by the message text, matched without regard to case;
                // an event without a message falls through to PR_UPDATE.
                if ( event.path( "message" ).path( "text" ).asText().toLowerCase( Locale.ROOT ).contains( "reactivated" ) )
                    return EventType.PR_REOPEN;
                return EventType.PR_UPDATE;
            case "ms.vss-code.git-pullrequest-comment-event":
                return EventType.PR_COMMENTED;
            case "workitem.updated":
                return EventType.WORK_ITEM_UPDATED;
            case "workitem.deleted":
                return EventType.WORK_ITEM_DELETED;
            default:
                throw new IllegalArgumentException( "Azure DevOps event \"" + eventType + "\" is not handled" );
        }
    }
}
