/*
 * Builds one or more listing URLs against the REST API: either the team's repositories, or one
 * listing per requested role. It follows each listing's "next" links page by page with a
 * basic-auth client. Results are merged by full name, so a repository reached through several
 * roles appears once, in first-seen order.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.util.Strings;

/**
 * Lists the Bitbucket cloud repositories a user sees with an app password, for the easy-add
 * wizard.
 */
public class BitbucketSaasEasyAddHelper
{
    /** The address of Bitbucket cloud's REST API (version 2.0), unless the system property API_URL_PROPERTY names another. */
    public static final String API_URL = "https://api.bitbucket.org/2.0";
    /**
     * Read on every getApiUrl call, so changing the property takes effect without a restart.
     */
    public static final String API_URL_PROPERTY = "com.welvitro.ccollab.bitbucket.api.url";

    /** The REST API's address: the system property API_URL_PROPERTY's value, else API_URL. */
    public static String getApiUrl()
    {
        String url = System.getProperty( API_URL_PROPERTY );
        return url == null || url.trim().isEmpty() ? API_URL : url.trim().replaceAll( "/+$", "" );
    }

    /**
     * The repositories of the team (workspace) when one is given, else those the user has one of
     * the roles on (lower-cased BitbucketSaasUserRole names; none: owner), each once.
     */
    public List<RemoteSystemRepository> getRepositories( String user, String appPassword, String team, Iterable<String> roles )
        throws RemoteSystemIntegrationException
    {
        RemoteSystemHttpClient client = RemoteSystemHttpClient.basic( user, appPassword );
        List<String> urls = new ArrayList<String>();
        // A non-empty team takes precedence, and the roles are then ignored.
        if ( !Strings.isNullOrEmpty( team ) )
            urls.add( getApiUrl() + "/repositories/" + RemoteSystemHttpClient.encode( team.trim() ) + "?pagelen=100" );
        else
        {
            // Role strings go into the query as given, without encoding.
            for ( String role : roles )
                urls.add( getApiUrl() + "/repositories?pagelen=100&role=" + role );
            // With no roles the list would hold no URL and nothing would be fetched, so owner is
            // used.
            if ( urls.isEmpty() )
                urls.add( getApiUrl() + "/repositories?pagelen=100&role=owner" );
        }
        // Keyed by full_name. A repository listed under two roles is put twice: it keeps its first
        // position and takes the later link.
        Map<String, RemoteSystemRepository> repositories = new LinkedHashMap<String, RemoteSystemRepository>();
        for ( String url : urls )
        {
            String next = url;
            while ( next != null )
            {
                JsonNode page = client.get( next );
                for ( JsonNode repository : page.path( "values" ) )
                {
                    String fullName = repository.path( "full_name" ).asText();
                    repositories.put( fullName, new RemoteSystemRepository( fullName, repository.path( "links" ).path( "html" ).path( "href" ).asText() ) );
                }
                // Pages carry a "next" URL until the last one. A missing or JSON-null next ends
                // this listing.
                next = page.hasNonNull( "next" ) ? page.get( "next" ).asText() : null;
            }
        }
        return new ArrayList<RemoteSystemRepository>( repositories.values() );
    }
}
