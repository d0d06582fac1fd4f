package com.welvitro.ccollab.datamodel.remotesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;

import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUtil;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasEvent;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerEvent;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubEvent;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabEvent;

class WebhookEventTest
{
    /** The event headers of the hosting services: a pull request comment on GitHub is an issue comment, and the Bitbucket header tells Cloud from Server. */
    @Test
    void eventsByHeader()
    {
        assertEquals( GitHubEvent.PULL_REQUEST_COMMENT_CREATED, GitHubEvent.byValue( "issue_comment" ) );
        assertEquals( GitHubEvent.PULL_REQUEST_DIFF_COMMENT_CREATED, GitHubEvent.byValue( "pull_request_review_comment" ) );
        assertNull( GitHubEvent.byValue( "watch" ) );
        assertNull( GitHubEvent.byValue( null ) );
        assertEquals( GitLabEvent.PULL_REQUEST, GitLabEvent.byValue( "Merge Request Hook" ) );
        assertEquals( BitbucketSaasEvent.PULL_REQUEST_MERGED, BitbucketSaasEvent.byValue( "pullrequest:fulfilled" ) );
        assertNull( BitbucketServerEvent.byValue( "pullrequest:fulfilled" ) );
        assertEquals( BitbucketServerEvent.PULL_REQUEST_MERGED, BitbucketServerEvent.byValue( "pr:merged" ) );
        assertNull( BitbucketSaasEvent.byValue( "pr:merged" ) );
    }

    /** Azure DevOps: a completed or abandoned pull request closes, a reactivated one reopens, other changes update; other events are refused. */
    @Test
    void azureEventTypes() throws Exception
    {
        assertEquals( AzureGitUtil.EventType.PR_CLOSE,
                      AzureGitUtil.defineEventType( "{\"eventType\":\"git.pullrequest.merged\",\"resource\":{\"status\":\"completed\"}}" ) );
        assertEquals( AzureGitUtil.EventType.PR_CLOSE,
                      AzureGitUtil.defineEventType( "{\"eventType\":\"git.pullrequest.updated\",\"resource\":{\"status\":\"abandoned\"}}" ) );
        assertEquals( AzureGitUtil.EventType.PR_REOPEN, AzureGitUtil.defineEventType(
            "{\"eventType\":\"git.pullrequest.updated\",\"message\":{\"text\":\"Jane Doe reactivated pull request 4\"},\"resource\":{\"status\":\"active\"}}" ) );
        assertEquals( AzureGitUtil.EventType.PR_UPDATE, AzureGitUtil.defineEventType(
            "{\"eventType\":\"git.pullrequest.updated\",\"message\":{\"text\":\"Jane Doe updated the source branch\"},\"resource\":{\"status\":\"active\"}}" ) );
        assertEquals( AzureGitUtil.EventType.WORK_ITEM_DELETED, AzureGitUtil.defineEventType( "{\"eventType\":\"workitem.deleted\"}" ) );
        assertThrows( IllegalArgumentException.class, () -> AzureGitUtil.defineEventType( "{\"eventType\":\"build.complete\"}" ) );
    }

    /** A pull request's review is found by the remote system and the pull request's number, and its link keeps the status last set. */
    @Test
    void pullRequestLinkOfAReview() throws Exception
    {
        final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
        final RemoteSystem github = engine.remoteSystemCreate( RemoteSystemToken.GITHUB, "widgets" );
        final Review review = engine.reviewCreate( engine.userGetSystem(), "Faster widgets" );
        engine.remoteSystemReviewRelationCreate( review, github, "7", "Faster widgets", "https://github.invalid/acme/widgets/pull/7", "open" );
        assertEquals( 0, engine.remoteSystemReviewRelationFind( 0, null, null, github.getId(), "8", null, null ).size() );
        final RemoteSystemReviewRelation relation = engine.remoteSystemReviewRelationFind( 0, null, null, github.getId(), "7", null, null ).get( 0 );
        assertEquals( review, relation.getReview() );
        relation.setStatus( "merged" );
        relation.save( true );
        assertEquals( "merged", engine.remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, null ).get( 0 ).getStatus() );
    }
}
