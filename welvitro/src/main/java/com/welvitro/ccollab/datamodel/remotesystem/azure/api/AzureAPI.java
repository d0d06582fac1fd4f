/*
 * Builds request URLs under a collection's base address, fetches them through a
 * RemoteSystemHttpClient set up for basic authentication, and turns the JSON answers into
 * AzureWorkItem and AzureWorkItemChangeset objects. Every request adds
 * AzureGitEasyAddHelper.API_VERSION to its query string. Instances come only from build, which
 * normalizes the URL; the client's failures surface as RemoteSystemIntegrationException.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.api;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItemChangeset;
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;

/**
 * Reads work items and the TFVC changesets and shelvesets they are associated with from an Azure
 * DevOps (TFS) collection through its REST API, signing in with basic authentication (user and
 * personal access token or password).
 */
public class AzureAPI
{
    /**
     * Kept without a trailing slash, so each path can start with "/_apis".
     */
    private final String collectionUrl;
    private final RemoteSystemHttpClient client;

    private AzureAPI( String collectionUrl, RemoteSystemHttpClient client )
    {
        this.collectionUrl = collectionUrl;
        this.client = client;
    }

    /** The API of the collection at the URL (e.g. https://dev.azure.com/myorg), as the user (may be empty) with the password or token. */
    public static AzureAPI build( String url, String user, String password )
    {
        return new AzureAPI( url.trim().replaceAll( "/+$", "" ), RemoteSystemHttpClient.basic( user, password ) );
    }

    /** The changeset with the number; with its associated work items when includeWorkItems. */
    public AzureWorkItemChangeset getChangeset( int id, boolean includeWorkItems ) throws RemoteSystemIntegrationException
    {
        // includeWorkItems goes into the query as "true" or "false".
        return new AzureWorkItemChangeset( client.get( collectionUrl + "/_apis/tfvc/changesets/" + id + "?includeWorkItems=" + includeWorkItems + "&"
                                                       + AzureGitEasyAddHelper.API_VERSION ) );
    }

    /** The work items associated with the owner's shelveset of the name. */
    public List<AzureWorkItem> getShelvesetWorkItems( String shelvesetName, String owner ) throws RemoteSystemIntegrationException
    {
        final List<AzureWorkItem> workItems = new ArrayList<AzureWorkItem>();
        // Name and owner are joined with ';' and encoded as one parameter: name fix1 with owner
        // dev1 is sent as the encoded "fix1;dev1".
        final JsonNode answer = client.get( collectionUrl + "/_apis/tfvc/shelvesets/workitems?shelvesetId="
                                            + RemoteSystemHttpClient.encode( shelvesetName + ";" + owner ) + "&" + AzureGitEasyAddHelper.API_VERSION );
        // A missing "value" array iterates as empty, giving an empty list rather than an error.
        for ( JsonNode workItem : answer.path( "value" ) )
            workItems.add( AzureWorkItem.fromAssociatedWorkItem( workItem ) );
        return workItems;
    }

    /** The work item with the number. */
    public AzureWorkItem getWorkItem( String id ) throws RemoteSystemIntegrationException
    {
        // The id is encoded before it goes into the path, as the shelveset id is.
        return AzureWorkItem.fromWorkItem( client.get( collectionUrl + "/_apis/wit/workitems/" + RemoteSystemHttpClient.encode( id ) + "?"
                                                       + AzureGitEasyAddHelper.API_VERSION ) );
    }
}
