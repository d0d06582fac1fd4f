/*
 * Pages through the server's repository listing with one client, optionally filtered by a
 * permission, and wraps each entry together with the normalized server address. The client uses
 * basic auth when a user is given and a bearer token otherwise. getServerUrl turns the host as
 * typed into the base address that both the listing and each BitbucketRepository receive.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.util.Strings;

/**
 * Lists the repositories of a Bitbucket Server a user sees, for the easy-add wizard.
 */
public class BitbucketServerEasyAddHelper
{
    /**
     * The repositories the user (with password or personal access token; without a user the token
     * is a bearer token) has the permission (a BitbucketServerUserPermission name; null: any) on.
     */
    public List<BitbucketRepository> getRepositories( String user, String token, String host, String permission )
        throws RemoteSystemIntegrationException
    {
        // Checked first because getServerUrl would fail on a null host.
        if ( Strings.isNullOrEmpty( host ) )
            throw new RemoteSystemIntegrationException( "The Bitbucket Server host name is required" );
        String serverUrl = getServerUrl( host );
        // An empty or null user switches to a bearer token.
        RemoteSystemHttpClient client = Strings.isNullOrEmpty( user ) ? RemoteSystemHttpClient.bearer( token ) : RemoteSystemHttpClient.basic( user, token );
        List<BitbucketRepository> repositories = new ArrayList<BitbucketRepository>();
        int start = 0;
        while ( true )
        {
            // The permission goes into the query unencoded. A null permission omits the filter,
            // while an empty one still sends "&permission=".
            JsonNode page = client.get( serverUrl + "/rest/api/1.0/repos?limit=100&start=" + start
                                        + ( permission == null ? "" : "&permission=" + permission ) );
            for ( JsonNode repository : page.path( "values" ) )
                repositories.add( new BitbucketRepository( repository, serverUrl ) );
            // A page without isLastPage ends the listing. Otherwise start moves on to
            // nextPageStart.
            if ( page.path( "isLastPage" ).asBoolean( true ) )
                return repositories;
            start = page.path( "nextPageStart" ).asInt();
        }
    }

    /** The server's address from the host as entered: https when no scheme is given, no trailing slash. */
    public static String getServerUrl( String host )
    {
        String server = host.trim().replaceAll( "/+$", "" );
        return server.matches( "^https?://.*" ) ? server : "https://" + server;
    }
}
