/*
 * Reads the Git repositories of an Azure DevOps organization with one REST call and wraps each
 * entry for the easy-add wizard.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.service;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;

/**
 * Lists the Git repositories of an Azure DevOps organization (collection), for the easy-add
 * wizard.
 */
public class AzureGitEasyAddHelper
{
    /** The version of the REST API called. */
    public static final String API_VERSION = "api-version=6.0";

    /**
     * The repositories of every project under baseUrl (the organization's address ending in "/"),
     * read with the user (may be empty) and personal access token.
     */
    public List<AzureGitRepository> getRepositories( String baseUrl, String userName, String token ) throws RemoteSystemIntegrationException
    {
        List<AzureGitRepository> repositories = new ArrayList<AzureGitRepository>();
        // baseUrl needs its trailing "/" because "_apis" is appended directly. Only the answer's
        // "value" array is read, so an answer without it yields an empty list.
        JsonNode answer = RemoteSystemHttpClient.basic( userName, token ).get( baseUrl + "_apis/git/repositories?" + API_VERSION );
        for ( JsonNode repository : answer.path( "value" ) )
            repositories.add( new AzureGitRepository( repository ) );
        return repositories;
    }
}
