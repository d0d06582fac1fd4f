package com.welvitro.ccollab.datamodel.remotesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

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
}
