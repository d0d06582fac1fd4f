/*
 * Turns one GitHub status event into a comment line and adds it to every review that holds the
 * commit. It relies on remoteSystem, reviewsWithCommit and addComment inherited from the
 * processors above it. The constructor lets GitHubProcessor parse the event to find the
 * repository, and updateBuildStatusFromPayload parses the JSON it is given a second time to read
 * the status fields.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;

/**
 * Reports the commit statuses GitHub sends (a build or check of a commit: its context, state,
 * description and address) in the reviews that hold the commit.
 */
public class GitHubBuildStatusProcessor extends GitHubProcessor
{
    /** The processor of the "status" event (JSON as GitHub sends it). */
    public GitHubBuildStatusProcessor( Engine engine, String json ) throws IOException
    {
        super( engine, json );
    }

    /**
     * Each review of the repository's pull requests that holds the commit gets the status as a
     * comment of the remote system; the review's own state (STATUS_CONTEXT) comes back as none.
     */
    public void updateBuildStatusFromPayload( String json ) throws IOException
    {
        JsonNode status = new ObjectMapper().readTree( json );
        // Statuses with this server's own context are skipped, so those that reportStatus posts
        // never come back as comments.
        if ( remoteSystem == null || STATUS_CONTEXT.equals( status.path( "context" ).asText() ) )
            return;
        String commit = status.path( "sha" ).asText();
        // The sha is cut to its first seven characters, or fewer if shorter; an empty description
        // or target_url adds nothing. Example: sha "abc1234def", context "ci", state "success" and
        // neither of the other two give "Status of commit abc1234 (ci): success".
        String text = "Status of commit " + commit.substring( 0, Math.min( 7, commit.length() ) ) + " (" + status.path( "context" ).asText() + "): "
                      + status.path( "state" ).asText() + ( status.path( "description" ).asText( "" ).isEmpty() ? "" : ", " + status.path( "description" ).asText() )
                      + ( status.path( "target_url" ).asText( "" ).isEmpty() ? "" : " " + status.path( "target_url" ).asText() );
        // A commit held by several reviews gets the comment in each; unlike the comment handlers,
        // a status passes null as its reopen trigger.
        for ( Review review : reviewsWithCommit( commit ) )
            addComment( review, status.path( "sender" ).path( "login" ).asText(), text, null );
    }
}
