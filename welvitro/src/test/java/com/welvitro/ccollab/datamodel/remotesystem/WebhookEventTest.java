/*
 * Checks how incoming webhook events are classified and applied. Each hosting service's event enum
 * maps a header value to an event, AzureGitUtil sorts Azure DevOps payloads by event type, status
 * and message, and AzureWorkItemWebhookProcessor applies work-item updates and deletions to the
 * links between reviews and trackers. The first two tests need no database. The third builds an
 * engine over a new embedded database, saves two Azure trackers and links one review to the same
 * work item number on each, so only the tracker tells the two links apart.
 */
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

import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureWorkItemWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUtil;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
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
        // A comment in a GitHub pull request's conversation arrives with the issue_comment header,
        // so it maps to the pull-request comment event. Inline diff comments have a header of
        // their own.
        assertEquals( GitHubEvent.PULL_REQUEST_COMMENT_CREATED, GitHubEvent.byValue( "issue_comment" ) );
        assertEquals( GitHubEvent.PULL_REQUEST_DIFF_COMMENT_CREATED, GitHubEvent.byValue( "pull_request_review_comment" ) );
        // Unknown headers and a null header both give null rather than an exception, so callers
        // must check for null.
        assertNull( GitHubEvent.byValue( "watch" ) );
        assertNull( GitHubEvent.byValue( null ) );
        assertEquals( GitLabEvent.PULL_REQUEST, GitLabEvent.byValue( "Merge Request Hook" ) );
        // Bitbucket Cloud and Server name a merge differently, and each enum recognizes only its
        // own name, so the header alone tells which one sent the event.
        assertEquals( BitbucketSaasEvent.PULL_REQUEST_MERGED, BitbucketSaasEvent.byValue( "pullrequest:fulfilled" ) );
        assertNull( BitbucketServerEvent.byValue( "pullrequest:fulfilled" ) );
        assertEquals( BitbucketServerEvent.PULL_REQUEST_MERGED, BitbucketServerEvent.byValue( "pr:merged" ) );
        assertNull( BitbucketSaasEvent.byValue( "pr:merged" ) );
    }

    /** Azure DevOps: a completed or abandoned pull request closes, a reactivated one reopens, other changes update; other events are refused. */
    @Test
    void azureEventTypes() throws Exception
    {
        // Status decides closing: completed on a merge event and abandoned on a plain update both
        // give PR_CLOSE.
        assertEquals( AzureGitUtil.EventType.PR_CLOSE,
                      AzureGitUtil.defineEventType( "{\"eventType\":\"git.pullrequest.merged\",\"resource\":{\"status\":\"completed\"}}" ) );
        assertEquals( AzureGitUtil.EventType.PR_CLOSE,
                      AzureGitUtil.defineEventType( "{\"eventType\":\"git.pullrequest.updated\",\"resource\":{\"status\":\"abandoned\"}}" ) );
        // With status active, the message text separates the two cases: a reactivation message
        // gives PR_REOPEN and any other update gives PR_UPDATE.
        assertEquals( AzureGitUtil.EventType.PR_REOPEN, AzureGitUtil.defineEventType(
            "{\"eventType\":\"git.pullrequest.updated\",\"message\":{\"text\":\"Jane Doe reactivated pull request 4\"},\"resource\":{\"status\":\"active\"}}" ) );
        assertEquals( AzureGitUtil.EventType.PR_UPDATE, AzureGitUtil.defineEventType(
            "{\"eventType\":\"git.pullrequest.updated\",\"message\":{\"text\":\"Jane Doe updated the source branch\"},\"resource\":{\"status\":\"active\"}}" ) );
        // Work-item events go through the same classifier as pull-request events.
        assertEquals( AzureGitUtil.EventType.WORK_ITEM_DELETED, AzureGitUtil.defineEventType( "{\"eventType\":\"workitem.deleted\"}" ) );
        // An event type the classifier does not handle throws instead of falling back to a
        // default.
        assertThrows( IllegalArgumentException.class, () -> AzureGitUtil.defineEventType( "{\"eventType\":\"build.complete\"}" ) );
    }

    /** A work item's new title and state reach the links of reviews to it on the tracker of its collection only; its deletion deletes them. */
    @Test
    void workItemEventsReachTheirLinks() throws Exception
    {
        final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
        // The second tracker's collection name begins with the first one's. An update matched by
        // prefix would therefore reach both trackers, and the assertions below check that it
        // reaches only one.
        final RemoteSystem tracker = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.TFS, "acme",
            "{\"url\":\"https://dev.azure.invalid/acme/\",\"user\":\"u\",\"password\":\"p\"}", engine, null, true );
        final RemoteSystem other = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.TFS, "acme-lab",
            "{\"url\":\"https://dev.azure.invalid/acme-lab\",\"user\":\"u\",\"password\":\"p\"}", engine, null, true );
        final Review review = engine.reviewCreate( engine.userGetSystem(), "Faster widgets" );
        // Both links use work item number 5, so the event's URL is the only thing that can pick
        // the tracker.
        engine.remoteSystemReviewRelationCreate( review, tracker, "5", "Widgets are slow", null, "New" );
        engine.remoteSystemReviewRelationCreate( review, other, "5", "Lab bench", null, "New" );
        final AzureWorkItemWebhookProcessor processor = new AzureWorkItemWebhookProcessor( engine );
        // The update names the item by workItemId and the collection through its URL. The new
        // title carries bold tags.
        processor.processWorkItemUpdate( "{\"eventType\":\"workitem.updated\",\"resource\":{\"workItemId\":5,"
            + "\"url\":\"https://dev.azure.invalid/acme/_apis/wit/workItems/5/updates/3\","
            + "\"revision\":{\"fields\":{\"System.Title\":\"Widgets are <b>slow</b>\",\"System.State\":\"Active\"}}}}" );
        // The lookup filters by tracker id and item number, with the other filters left null.
        final RemoteSystemReviewRelation updated = engine.remoteSystemReviewRelationFind( 0, null, null, tracker.getId(), "5", null, null ).get( 0 );
        assertEquals( "Active", updated.getStatus() );
        // The stored title has its markup stripped on read, so it matches the plain text.
        assertEquals( "Widgets are slow", updated.getTitleWithoutHtml() );
        // The link on the other tracker keeps its original New status.
        assertEquals( "New", engine.remoteSystemReviewRelationFind( 0, null, null, other.getId(), "5", null, null ).get( 0 ).getStatus() );
        // A deletion names the item by resource.id rather than workItemId, and its URL points into
        // the same collection's recycle bin.
        processor.processWorkItemDelete( "{\"eventType\":\"workitem.deleted\",\"resource\":{\"id\":5,"
            + "\"url\":\"https://dev.azure.invalid/acme/_apis/wit/recyclebin/5\"}}" );
        // Every link on the first tracker is gone.
        assertEquals( 0, engine.remoteSystemReviewRelationFind( 0, null, null, tracker.getId(), null, null, null ).size() );
        // The review keeps exactly one link, the one on the other tracker, so deletion is limited
        // to the matching tracker.
        assertEquals( 1, engine.remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, null ).size() );
    }
}
