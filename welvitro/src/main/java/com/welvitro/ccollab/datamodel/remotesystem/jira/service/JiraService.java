/*
 * Calls Jira's REST API version 2, building a new basic-auth client from the config's user and
 * token for each call. Each public call first checks for a URL, then sends one request under
 * getApiUrl. checkConfiguration reads the legacy settings from the engine's remote systems.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.util.Strings;

/**
 * Works with Jira through its REST API (version 2), signing in with basic authentication.
 */
public class JiraService
{
    /**
     * The settings of the legacy Jira integration (there is at most one); null when none is
     * configured or it names no Jira URL.
     */
    public JiraLegacyConfigJson checkConfiguration( Engine engine )
    {
        // Looks up systems of the legacy token, of which only the first is used.
        List<RemoteSystem> found = engine.remoteSystemsFind( 1, RemoteSystemToken.JIRA_LEGACY.name() );
        if ( found.isEmpty() || !( found.get( 0 ).getJsonConfig() instanceof JiraLegacyConfigJson ) )
            return null;
        JiraLegacyConfigJson config = (JiraLegacyConfigJson) found.get( 0 ).getJsonConfig();
        // A legacy system saved without a URL counts as not configured.
        return Strings.isNullOrEmpty( config.getUrl() ) ? null : config;
    }

    /** The keys of all projects the configured account sees, as Jira lists them. */
    public List<String> getProjectKeys( JiraConfigJson config ) throws RemoteSystemIntegrationException
    {
        // This check comes before getApiUrl, which would otherwise throw on a null URL when
        // trimming it.
        if ( Strings.isNullOrEmpty( config.getUrl() ) )
            throw new RemoteSystemIntegrationException( "The Jira URL is not set" );
        List<String> keys = new ArrayList<String>();
        // /project answers with an array, so each element is a project, and its "key" is read.
        for ( JsonNode project : client( config ).get( getApiUrl( config ) + "/project" ) )
            keys.add( project.path( "key" ).asText() );
        return keys;
    }

    /** Asks Jira who the configured account is; fails when Jira can't be reached or refuses the account. */
    public void checkConnection( JiraConfigJson config ) throws RemoteSystemIntegrationException
    {
        if ( Strings.isNullOrEmpty( config.getUrl() ) )
            throw new RemoteSystemIntegrationException( "The Jira URL is not set" );
        // The answer is discarded; only a failed call, such as a 401 for a refused account, raises
        // an exception.
        client( config ).get( getApiUrl( config ) + "/myself" );
    }

    /** The issue with the key, with its summary and status among its "fields". */
    public JsonNode getIssue( JiraConfigJson config, String key ) throws RemoteSystemIntegrationException
    {
        if ( Strings.isNullOrEmpty( config.getUrl() ) )
            throw new RemoteSystemIntegrationException( "The Jira URL is not set" );
        // Asking for only summary and status keeps Jira from sending every field of the issue.
        return client( config ).get( getApiUrl( config ) + "/issue/" + RemoteSystemHttpClient.encode( key ) + "?fields=summary,status" );
    }

    /**
     * What creating an issue in the projects takes: each project with its issue types, and each
     * type with its fields ("required", "name", "schema", "allowedValues"), as Jira's create-meta gives them.
     */
    public JsonNode getCreateMeta( JiraConfigJson config, List<String> projectKeys ) throws RemoteSystemIntegrationException
    {
        if ( Strings.isNullOrEmpty( config.getUrl() ) )
            throw new RemoteSystemIntegrationException( "The Jira URL is not set" );
        // The keys are joined and then encoded whole, so ["ABC","DEF"] goes out as "ABC%2CDEF".
        return client( config ).get( getApiUrl( config ) + "/issue/createmeta?projectKeys=" + RemoteSystemHttpClient.encode( String.join( ",", projectKeys ) )
                                     + "&expand=projects.issuetypes.fields" );
    }

    /** Creates the issue with the fields (by field id, as Jira takes them); the result is its key. */
    public String createIssue( JiraConfigJson config, Map<String, Object> fields ) throws RemoteSystemIntegrationException
    {
        if ( Strings.isNullOrEmpty( config.getUrl() ) )
            throw new RemoteSystemIntegrationException( "The Jira URL is not set" );
        // The fields are wrapped as {"fields": {...}}. An answer without "key" gives an empty
        // string.
        return client( config ).send( "POST", getApiUrl( config ) + "/issue", Collections.singletonMap( "fields", fields ) ).path( "key" ).asText();
    }

    /** The address of the page of the issue with the key. */
    public static String getIssueUrl( JiraConfigJson config, String key )
    {
        // Only the key is encoded, while the configured base URL is used as entered, with trailing
        // slashes cut.
        return config.getUrl().trim().replaceAll( "/+$", "" ) + "/browse/" + RemoteSystemHttpClient.encode( key );
    }

    private static RemoteSystemHttpClient client( JiraConfigJson config )
    {
        // A null user or token is sent as empty text in the credentials.
        return RemoteSystemHttpClient.basic( config.getUserName(), config.getApiToken() );
    }

    private static String getApiUrl( JiraConfigJson config )
    {
        // Example: a base "x/jira//" becomes "x/jira/rest/api/2".
        return config.getUrl().trim().replaceAll( "/+$", "" ) + "/rest/api/2";
    }
}
