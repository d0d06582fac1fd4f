/*
 * Keeps review links to Azure work items in step with service hook events, independent of any one
 * Git system. For a new pull request it finds the Git system by repository address and the pull
 * request's link. Then, for every active TFS work-item system whose collection URL prefixes the
 * repository's REST address, it lists the pull request's work items with that system's account and
 * creates the missing links. Update and delete events find every link to the work item id in the
 * matching systems and rewrite or delete those links. Matching uses only the address prefix, so
 * one event can reach several systems.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;

/**
 * Keeps the links of reviews to Azure DevOps work items (of the active TFS work-item systems whose
 * collection the event comes from) in step with the service hook events: the work items of a new
 * pull request are linked to its review, and a work item's title and state, or its deletion,
 * reach its links.
 */
public class AzureWorkItemWebhookProcessor
{
    /**
     * Used for every lookup and for creating and deleting links.
     */
    private final Engine engine;

    public AzureWorkItemWebhookProcessor( Engine engine )
    {
        this.engine = engine;
    }

    /** The work items the new pull request names are linked to the pull request's review, read with the work-item system's account. */
    public void createWorkItemsForPullRequest( String json ) throws IOException
    {
        JsonNode pull = new ObjectMapper().readTree( json ).path( "resource" );
        // The cache maps the repository web address, with the user part removed, to a Git system
        // id. Null means no system holds this repository, and the event is ignored.
        Integer gitSystemId = RemoteSystemCache.getRemoteSystemId( engine, AzureGitUrlUtil.withoutUser( pull.path( "repository" ).path( "remoteUrl" ).asText() ) );
        if ( gitSystemId == null )
            return;
        // Only element 0 of the result is used; its review is the one the work items are linked
        // to.
        List<RemoteSystemReviewRelation> pullLinks = engine.remoteSystemReviewRelationFind( 1, null, null, gitSystemId,
                                                                                             pull.path( "pullRequestId" ).asText(), null, null );
        if ( pullLinks.isEmpty() || pullLinks.get( 0 ).getReview() == null )
            return;
        // The repository's REST address is the base of the work-items call and also what
        // trackersOf compares with the collection URLs.
        String repositoryApiUrl = pull.path( "repository" ).path( "url" ).asText();
        for ( RemoteSystem tracker : trackersOf( repositoryApiUrl ) )
        {
            AzureWorkItemConfig config = (AzureWorkItemConfig) tracker.getJsonConfig();
            // Each work-item system reads with its own account, not with the Git system's.
            RemoteSystemHttpClient client = RemoteSystemHttpClient.basic( config.getUser(), config.getPassword() );
            for ( JsonNode reference : client.get( repositoryApiUrl + "/pullRequests/" + pull.path( "pullRequestId" ).asText() + "/workitems?"
                                                   + AzureGitEasyAddHelper.API_VERSION ).path( "value" ) )
            {
                String id = reference.path( "id" ).asText();
                // A link from this review to this work item in this system is skipped, so repeated
                // create events make no duplicates.
                if ( !engine.remoteSystemReviewRelationFind( 1, null, pullLinks.get( 0 ).getReview().getId(), tracker.getId(), id, null, null ).isEmpty() )
                    continue;
                // The reference gives only the id and REST address; the work item itself is
                // fetched for its title, web link and state.
                JsonNode workItem = client.get( reference.path( "url" ).asText() + "?" + AzureGitEasyAddHelper.API_VERSION );
                engine.remoteSystemReviewRelationCreate( pullLinks.get( 0 ).getReview(), tracker, id, workItem.path( "fields" ).path( "System.Title" ).asText(),
                                                          workItem.path( "_links" ).path( "html" ).path( "href" ).asText(),
                                                          workItem.path( "fields" ).path( "System.State" ).asText() );
            }
        }
    }

    /** The links to the updated work item take its title and state. */
    public void processWorkItemUpdate( String json ) throws IOException
    {
        JsonNode update = new ObjectMapper().readTree( json ).path( "resource" );
        // Title and state come from the revision's fields. An event without them writes empty
        // strings, since asText() on a missing node is empty.
        JsonNode fields = update.path( "revision" ).path( "fields" );
        for ( RemoteSystemReviewRelation relation : linksOf( update.path( "url" ).asText(), update.path( "workItemId" ).asText() ) )
        {
            relation.setTitle( fields.path( "System.Title" ).asText() );
            relation.setStatus( fields.path( "System.State" ).asText() );
            relation.save( true );
        }
    }

    /** The links to the deleted work item are deleted. */
    public void processWorkItemDelete( String json ) throws IOException
    {
        JsonNode workItem = new ObjectMapper().readTree( json ).path( "resource" );
        // Delete events carry the id as "id", while update events carry it as "workItemId".
        for ( RemoteSystemReviewRelation relation : linksOf( workItem.path( "url" ).asText(), workItem.path( "id" ).asText() ) )
            engine.remoteSystemReviewRelationDelete( relation );
    }

    /** The active work-item systems whose collection address the REST address lies under. */
    private List<RemoteSystem> trackersOf( String apiUrl )
    {
        List<RemoteSystem> trackers = new ArrayList<RemoteSystem>();
        // Scans all active systems with the TFS token, and each config is cast to
        // AzureWorkItemConfig.
        for ( RemoteSystem tracker : engine.remoteSystemsFind( 0, RemoteSystemToken.TFS.name(), (String) null, null, true ) )
        {
            AzureWorkItemConfig config = (AzureWorkItemConfig) tracker.getJsonConfig();
            // Case and trailing slashes of the collection URL are ignored, and a slash must follow
            // it. Example: a collection ending ".../myorg/" becomes ".../myorg", so a REST address
            // under ".../myorg/proj/_apis" matches while one under ".../myorg2/" does not.
            if ( config != null && config.getUrl() != null && !config.getUrl().trim().isEmpty()
                 && apiUrl.toLowerCase( Locale.ROOT ).startsWith( config.getUrl().trim().replaceAll( "/+$", "" ).toLowerCase( Locale.ROOT ) + "/" ) )
                trackers.add( tracker );
        }
        return trackers;
    }

    /** The links of reviews to the work item with the id, of the systems of its collection. */
    private List<RemoteSystemReviewRelation> linksOf( String apiUrl, String workItemId )
    {
        List<RemoteSystemReviewRelation> links = new ArrayList<RemoteSystemReviewRelation>();
        for ( RemoteSystem tracker : trackersOf( apiUrl ) )
            links.addAll( engine.remoteSystemReviewRelationFind( 0, null, null, tracker.getId(), workItemId, null, null ) );
        return links;
    }
}
