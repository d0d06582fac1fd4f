/*
 * Holds an immutable snapshot of a work item, built from either of two JSON shapes the REST API
 * uses: the full work item, with title and state under "fields" and the page under "_links", or
 * the flat associated-item form of TFVC answers.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * An Azure DevOps (TFS) work item as the REST API describes it: its number, title, state and the
 * address of its web page.
 */
public class AzureWorkItem
{
    /**
     * 0 when the JSON has no usable id, since asInt falls back to 0.
     */
    private final int id;
    private final String title;
    private final String state;
    private final String webUrl;

    public AzureWorkItem( int id, String title, String state, String webUrl )
    {
        this.id = id;
        this.title = title;
        this.state = state;
        this.webUrl = webUrl;
    }

    /** A work item of GET _apis/wit/workitems/{id} (title and state among its "fields"). */
    public static AzureWorkItem fromWorkItem( JsonNode workItem )
    {
        final JsonNode fields = workItem.path( "fields" );
        // asText(null) leaves a missing field null rather than empty:
        // {"id":7,"fields":{"System.Title":"Crash"}} gives id 7, title "Crash", and state and
        // webUrl null.
        return new AzureWorkItem( workItem.path( "id" ).asInt(), fields.path( "System.Title" ).asText( null ),
                                  fields.path( "System.State" ).asText( null ), workItem.path( "_links" ).path( "html" ).path( "href" ).asText( null ) );
    }

    /** A work item associated with a changeset or shelveset (TFVC's AssociatedWorkItem). */
    public static AzureWorkItem fromAssociatedWorkItem( JsonNode workItem )
    {
        return new AzureWorkItem( workItem.path( "id" ).asInt(), workItem.path( "title" ).asText( null ), workItem.path( "state" ).asText( null ),
                                  workItem.path( "webUrl" ).asText( null ) );
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getState()
    {
        return state;
    }

    public String getWebUrl()
    {
        return webUrl;
    }
}
