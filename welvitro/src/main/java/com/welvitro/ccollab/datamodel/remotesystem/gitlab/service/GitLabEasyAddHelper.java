/*
 * Lists projects through GitLab's REST API with a bearer token, following every page. Each project
 * is reduced to its namespaced path and its web address.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.service;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.util.Strings;

/**
 * Lists the GitLab projects a personal access token sees, for the easy-add wizard.
 */
public class GitLabEasyAddHelper
{
    /**
     * The projects of the group (with its subgroups) when one is given, else those the token's user
     * is a member of. host: a self-managed GitLab (with or without scheme), empty for gitlab.com.
     */
    public List<RemoteSystemRepository> getRepositories( String group, String token, String host ) throws RemoteSystemIntegrationException
    {
        // A group's full path is its id, so "team/sub" is sent as "team%2Fsub"; include_subgroups
        // also lists the projects of nested groups.
        String url = Strings.isNullOrEmpty( group )
            ? getApiUrl( host ) + "/projects?membership=true&per_page=100"
            : getApiUrl( host ) + "/groups/" + RemoteSystemHttpClient.encode( group.trim() ) + "/projects?include_subgroups=true&per_page=100";
        List<RemoteSystemRepository> repositories = new ArrayList<RemoteSystemRepository>();
        for ( JsonNode project : RemoteSystemHttpClient.bearer( token ).getAllPages( url ) )
            repositories.add( new RemoteSystemRepository( project.path( "path_with_namespace" ).asText(), project.path( "web_url" ).asText() ) );
        return repositories;
    }

    /** The REST API's address (version 4) on the host; gitlab.com for an empty host. */
    public static String getApiUrl( String host )
    {
        String server = Strings.isNullOrEmpty( host ) ? "https://gitlab.com" : host.trim().replaceAll( "/+$", "" );
        return ( server.matches( "^https?://.*" ) ? server : "https://" + server ) + "/api/v4";
    }
}
