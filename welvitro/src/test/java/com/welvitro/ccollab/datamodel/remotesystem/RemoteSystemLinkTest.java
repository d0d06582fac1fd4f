/*
 * Checks linking a review to remote tracker items end to end against a local repository-host
 * process that RemoteSystemTestSupport starts. A Jira-token system and a TFS-token system are both
 * configured to that process's URL. Links are added and read back with their titles and states,
 * then refreshed after the item's state is changed on the server by a direct POST, then removed.
 * The failing cases must throw RemoteSystemIntegrationException. The process is destroyed in
 * finally, so a failed assertion does not leave it running.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelationData;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;

class RemoteSystemLinkTest
{
    /**
     * Against the stand-in Jira and Azure DevOps (stubs/repository-host): a review is linked to an
     * issue and a work item with their titles and states, a link follows its item's state when
     * refreshed and goes when removed; issues outside the system's projects, links of a switched-off
     * integration and unknown links are refused.
     */
    @Test
    void reviewLinkedToRemoteItems() throws Exception
    {
        // A one-element array that startRepositoryHost fills with the server's base URL.
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            // Both integrations are switched on first. Turning the Jira one off at the end is what
            // makes the last add fail.
            engine.getSystemGlobals().setEnableJiraIntegration( true );
            engine.getSystemGlobals().setEnableTfsIntegration( true );
            final RemoteSystem jira = RemoteSystemLifecycleManager.createEmpty( null, RemoteSystemToken.JIRA, "Jira", engine );
            // The projects setting limits which issue keys are accepted, which is why a WID key is
            // refused below.
            jira.setConfig( "{\"url\":\"" + url[0] + "\",\"userName\":\"jira-user\",\"apiToken\":\"good-token\",\"projects\":\"ACME\"}" );
            jira.save( true );
            final RemoteSystem tfs = RemoteSystemLifecycleManager.createEmpty( null, RemoteSystemToken.TFS, "Boards", engine );
            tfs.setConfig( "{\"url\":\"" + url[0] + "/acme/\",\"user\":\"\",\"password\":\"good-token\"}" );
            tfs.save( true );
            final Review review = engine.reviewCreate( engine.userCreate( "ann" ), "Parser" );

            engine.addRemoteSystemLink( review, jira.getId(), "ACME-7" );
            // The same issue is added twice, but the list below has one ACME-7 entry, so the
            // repeated add creates no second link.
            engine.addRemoteSystemLink( review, jira.getId(), "ACME-7" );
            engine.addRemoteSystemLink( review, tfs.getId(), "12" );
            final List<RemoteSystemReviewRelation> links = engine.remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, null );
            // Each link carries its remote id, its title without HTML and its state, in the order
            // the links were added.
            assertEquals( Arrays.asList( "ACME-7 Crash on start Open", "12 Slow search Active" ),
                          links.stream().map( link -> link.getRemoteId() + " " + link.getTitleWithoutHtml() + " " + link.getStatus() )
                               .collect( Collectors.toList() ) );
            assertThrows( RemoteSystemIntegrationException.class, () -> engine.addRemoteSystemLink( review, jira.getId(), "WID-1" ) );

            // Changes ACME-7's state on the server itself, so the refresh that follows must fetch
            // the new state rather than keep the stored one.
            new RemoteSystemHttpClient( null ).send( "POST", url[0] + "/_issues?key=ACME-7&status=Done", null );
            // The first link is the ACME-7 one, given the order asserted above.
            final Integer id = links.get( 0 ).getId();
            engine.refreshRemoteSystemLink( id );
            assertEquals( "Done", ( (RemoteSystemReviewRelation) engine.loadById( RemoteSystemReviewRelationData.class, id ) ).getStatus() );
            engine.removeRemoteSystemLink( id );
            // Only the work-item link is left, and a refresh of the removed id now fails.
            assertEquals( 1, engine.remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, null ).size() );
            assertThrows( RemoteSystemIntegrationException.class, () -> engine.refreshRemoteSystemLink( id ) );

            engine.getSystemGlobals().setEnableJiraIntegration( false );
            // ACME-7 was accepted before, so the refusal comes from the switched-off integration
            // alone.
            assertThrows( RemoteSystemIntegrationException.class, () -> engine.addRemoteSystemLink( review, jira.getId(), "ACME-7" ) );
        }
        finally
        {
            server.destroy();
        }
    }
}
