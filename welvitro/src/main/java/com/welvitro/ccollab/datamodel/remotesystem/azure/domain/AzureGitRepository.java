/*
 * Derives a repository's name and address from the REST API's repository JSON.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

/**
 * A Git repository of Azure DevOps: full name "project/repository", address its web URL
 * (".../project/_git/repository").
 */
public class AzureGitRepository extends RemoteSystemRepository
{
    /** The repository as the REST API describes it. */
    public AzureGitRepository( JsonNode repository )
    {
        // A project "Fabrikam" with a repository "web" gives "Fabrikam/web"; absent fields read as
        // empty text, giving "/" and an empty address.
        super( repository.path( "project" ).path( "name" ).asText() + "/" + repository.path( "name" ).asText(), repository.path( "webUrl" ).asText() );
    }
}
