/*
 * Builds a Bitbucket Server repository entry from its REST description.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

/**
 * A repository of a Bitbucket Server: full name "PROJECTKEY/slug", address
 * "https://host/projects/PROJECTKEY/repos/slug".
 */
public class BitbucketRepository extends RemoteSystemRepository
{
    /** The repository as the server's REST API describes it, on the server at serverUrl. */
    public BitbucketRepository( JsonNode repository, String serverUrl )
    {
        // Both values come from project.key and slug. Example: key ABC and slug web give the name
        // "ABC/web". serverUrl is joined without a slash check, so it must not end in "/".
        super( repository.path( "project" ).path( "key" ).asText() + "/" + repository.path( "slug" ).asText(),
               serverUrl + "/projects/" + repository.path( "project" ).path( "key" ).asText() + "/repos/" + repository.path( "slug" ).asText() );
    }
}
