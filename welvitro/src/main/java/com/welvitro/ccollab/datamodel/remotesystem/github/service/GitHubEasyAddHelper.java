/*
 * Builds one REST listing address, either an organization's repositories or the token user's by
 * affiliation. It pages through that address with a bearer-token client and turns each
 * repository's full_name and html_url into a RemoteSystemRepository. getApiUrl is static and also
 * used by the polling service, so both reach the same API for a given host.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.util.Strings;

/**
 * Lists the GitHub (or GitHub Enterprise) repositories a personal access token sees, for the
 * easy-add wizard.
 */
public class GitHubEasyAddHelper
{
    /**
     * The repositories of the organization when one is given, else the token's user's repositories
     * of the scopes (GitHubUserScope names; none: the user's own). host: a GitHub Enterprise host
     * (with or without scheme), empty for github.com.
     */
    public List<RemoteSystemRepository> getRepositories( String organization, String token, String host, Iterable<String> scopes )
        throws RemoteSystemIntegrationException
    {
        String url;
        if ( !Strings.isNullOrEmpty( organization ) )
            url = getApiUrl( host ) + "/orgs/" + RemoteSystemHttpClient.encode( organization.trim() ) + "/repos?per_page=100";
        else
        {
            StringBuilder affiliation = new StringBuilder();
            for ( String scope : scopes )
                affiliation.append( affiliation.length() == 0 ? "" : "," ).append( scope.toLowerCase( Locale.ROOT ) );
            url = getApiUrl( host ) + "/user/repos?per_page=100&affiliation=" + ( affiliation.length() == 0 ? "owner" : affiliation );
        }
        List<RemoteSystemRepository> repositories = new ArrayList<RemoteSystemRepository>();
        // getAllPages goes through every page of 100; a missing field becomes an empty string.
        for ( JsonNode repository : RemoteSystemHttpClient.bearer( token ).getAllPages( url ) )
            repositories.add( new RemoteSystemRepository( repository.path( "full_name" ).asText(), repository.path( "html_url" ).asText() ) );
        return repositories;
    }

    /**
     * The REST API's address: https://api.github.com for github.com (an empty host), else the
     * Enterprise server's /api/v3.
     */
    public static String getApiUrl( String host )
    {
        if ( Strings.isNullOrEmpty( host ) || host.trim().replaceFirst( "^https?://", "" ).replaceAll( "/+$", "" ).equalsIgnoreCase( "github.com" ) )
            return "https://api.github.com";
        String server = host.trim().replaceAll( "/+$", "" );
        return ( server.matches( "^https?://.*" ) ? server : "https://" + server ) + "/api/v3";
    }
}
