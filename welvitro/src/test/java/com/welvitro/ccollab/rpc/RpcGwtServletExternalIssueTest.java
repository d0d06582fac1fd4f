/*
 * Runs RpcGwtServlet's external-issue calls end to end against a repository host process started
 * for the test. A review is created through CollabJSON7001, and a Jira remote system is configured
 * and linked to the review's template. The test then checks the servlet's issue info, its defect
 * creation and its legacy per-participant tickets by reading the created issues back through
 * JiraService. The engine goes into the thread-local that CollabReusable reads, and the current
 * user is set before any servlet call. The finally block clears both and stops the server, so
 * later tests on the thread start clean.
 */
package com.welvitro.ccollab.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ExternalIssueData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ExternalIssueRequiredFieldData;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;

/**
 * The defect dialog's and the participants' calls to Jira through RpcGwtServlet, against the
 * stand-in Jira (stubs/repository-host), with the engine and user on the request's thread as
 * AuthTicketFilter leaves them.
 */
class RpcGwtServletExternalIssueTest
{
    /**
     * The review's template sends external defects to a Jira system: the dialog gets its projects,
     * issue types and required fields, and the issue it creates is in Jira; the legacy integration
     * makes a ticket per participant.
     */
    @Test
    void issuesAreCreatedInJira() throws Exception
    {
        // A one-element array lets startRepositoryHost hand back the address it listens on; url[0]
        // then builds the remote system's config and the expected browse links.
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final Engine engine = EngineTestAccess.withContentStore().acquire();
            // Puts the engine where the servlet looks for it on this thread; it is removed again
            // in the finally block.
            RpcGwtServletReviewSummaryTest.threadEngine().set( engine );
            final User alice = engine.userCreate( "alice" );
            alice.save( true );
            CollabReusable.setCurrentUser( alice );
            final Review review = engine.loadEngineObjectById( Review.class, new CollabJSON7001( engine, alice ).createReview( "alice" ) );
            final RpcGwtServlet servlet = new RpcGwtServlet()
            {
                {
                    // The anonymous subclass's initializer fills perThreadRequest so servlet
                    // methods that read the current request find one; this proxy answers every
                    // request method with null.
                    perThreadRequest = new ThreadLocal<HttpServletRequest>();
                    perThreadRequest.set( (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
                        new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> null ) );
                }
            };
            // Assigns alice the author role before the servlet calls that act on the review.
            servlet.participantAssign( review.getId(), alice.getId(), "author" );
            // The config names two projects, ACME and WID; the project list asserted below is
            // these two in the same order.
            final String config = "{\"url\":\"" + url[0] + "\",\"userName\":\"jira-user\",\"apiToken\":\"good-token\",\"projects\":\"ACME,WID\"}";
            // The integration flag is switched on before the remote system is made and linked.
            engine.getSystemGlobals().setEnableJiraIntegration( true );
            final RemoteSystem jira = RemoteSystemLifecycleManager.createEmpty( null, RemoteSystemToken.JIRA, "Jira", engine );
            jira.setConfig( config );
            jira.save( true );
            // Links the Jira system to the review's template with WID as the project, which
            // getDefaultProject reports below.
            engine.remoteSystemReviewTemplateRelationCreateOrUpdate( review.getTemplate().getId(), jira.getId(), 'Y', "WID" );

            final IExternalIssueInfo info = servlet.getRemoteSystemExternalIssueInfo( review.getId() );
            assertEquals( Arrays.asList( "ACME", "WID" ), info.getProjectNames() );
            assertEquals( "WID", info.getDefaultProject() );
            assertEquals( Arrays.asList( "Bug", "Task" ), info.getIssueTypes( "WID" ) );
            final IExternalIssueFieldInfo priority = info.getField( "WID", "Bug", "priority" );
            assertEquals( ExternalIssueRequiredFieldType.PRIORITY, priority.getRequiredFieldType() );
            // The message names the two required fields expected for WID Bug issues.
            assertEquals( 2, info.getRequiredFields( "WID", "Bug" ).size(), "summary and priority" );
            // The priority value is sent as the allowed-value id looked up by its label in the
            // field info fetched above, not as the label itself.
            final String key = servlet.createExternalDefect( new ExternalIssueData( jira.getId(), review.getId(), "WID", "Bug", "Null title", "Seen in review",
                Collections.singletonList( new ExternalIssueRequiredFieldData( "priority", ExternalIssueRequiredFieldType.PRIORITY,
                                                                                priority.getAllowedValueIdByValue( "High" ) ) ) ) );
            final JiraConfigJson jiraConfig = (JiraConfigJson) jira.getJsonConfig();
            // Reads the created issue back by the returned key, so the test proves the issue
            // reached the host and not just that a key came back.
            assertEquals( "Null title", new JiraService().getIssue( jiraConfig, key ).path( "fields" ).path( "summary" ).asText() );

            // The legacy integration gets the same config, so its tickets land on the same host
            // and can be read with jiraConfig.
            engine.getSystemGlobals().setEnableJiraLegacyIntegration( true );
            final RemoteSystem legacy = RemoteSystemLifecycleManager.createEmpty( null, RemoteSystemToken.JIRA_LEGACY, "Jira Legacy", engine );
            legacy.setConfig( config );
            legacy.save( true );
            // One ticket per participant id passed; with only alice given, exactly one link is
            // expected.
            final String[] links = servlet.createJiraTicket( review.getId(), "ACME", new int[] { alice.getId() } );
            assertEquals( 1, links.length );
            assertTrue( links[0].startsWith( url[0] + "/browse/ACME-" ), links[0] );
            // The issue key is the link's text after its last slash, e.g. a link ending in
            // /browse/ACME-1 gives ACME-1.
            final String summary = new JiraService().getIssue( jiraConfig, links[0].substring( links[0].lastIndexOf( '/' ) + 1 ) )
                .path( "fields" ).path( "summary" ).asText();
            assertTrue( summary.startsWith( "Review #" + review.getId() ) && summary.endsWith( alice.getDisplayName() ), summary );
        }
        finally
        {
            // Runs even when an assertion fails, so the host process stops and no engine or user
            // is left on this thread.
            server.destroy();
            RpcGwtServletReviewSummaryTest.threadEngine().remove();
            CollabReusable.setCurrentUser( null );
        }
    }
}
