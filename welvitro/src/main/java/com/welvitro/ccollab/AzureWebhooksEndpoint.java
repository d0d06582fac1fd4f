/*
 * Receives Azure DevOps webhook POSTs and processes each one on a background executor. The
 * request's own engine is used only to check that the integration is enabled. The body is read in
 * full as UTF-8 before the reply is sent. The worker then borrows a separate engine from the
 * engine manager and works out the event type from the JSON. It hands the payload to
 * AzureGitProcessor or AzureWorkItemWebhookProcessor, logs any exception and always returns the
 * engine in finally.
 */
package com.welvitro.ccollab;

import com.google.common.io.CharStreams;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureWorkItemWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AzureWebhooksEndpoint extends HttpServlet
{
    public static final Log log = LogFactory.getLog( AzureWebhooksEndpoint.class );
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        Engine reqEngine = CollabReusable.getEngine( req );

        boolean enabled = reqEngine.getSystemGlobals().getEnableAzureGitIntegration();
        if ( !enabled )
        {
            log.warn( "Webhook event was received, but the Azure devOps git requests integration is not enabled." );
            // When the integration is off, the body is left unread and the response keeps the
            // container's default status.
            return;
        }

        // The body must be read here on the request thread, since servlet request objects are not
        // to be used after doPost returns and the worker runs later.
        String json = CharStreams.toString( new BufferedReader(
                new InputStreamReader( req.getInputStream(), StandardCharsets.UTF_8) ) );

        // 202 is sent before any processing, so failures in the worker never reach the webhook
        // caller; they only appear in the log.
        resp.setStatus( HttpServletResponse.SC_ACCEPTED );
        CodeCollaborator.getRemoteSystemExecutor().execute( () ->
        {
            IEngineManager engineManager = CollabReusable.getEngineManager();
            // Stays null if getEngine throws, and that null is what the finally block hands to
            // putBack.
            Engine engine = null;
            try
            {
                engine = new EngineManagerUtil( engineManager ).getEngine();
                // Event types without a case here fall through the switch and do nothing; the
                // engine is still returned.
                switch( AzureGitUtil.defineEventType( json ) )
                {
                    case PUSH:
                    {
                        new AzureGitProcessor( engine, json ).processPush( json );
                        break;
                    }
                    case PR_UPDATE:
                    {
                        new AzureGitProcessor( engine, json ).processPullRequestUpdate( json );
                        break;
                    }
                    case PR_CREATED:
                    {
                        new AzureGitProcessor( engine, json ).processPullRequestCreate( json );

                        // Runs only after the pull request is created; if processPullRequestCreate
                        // throws, no work items are created for it.
                        new AzureWorkItemWebhookProcessor( engine ).createWorkItemsForPullRequest( json );

                        break;
                    }
                    case PR_CLOSE:
                    {
                        new AzureGitProcessor( engine, json ).processPullRequestClose( json );
                        break;
                    }
                    case PR_COMMENTED:
                    {
                        new AzureGitProcessor( engine, json ).processPullRequestCommentCreate( json );
                        break;
                    }
                    case PR_REOPEN:
                    {
                        new AzureGitProcessor( engine, json ).processPullRequestReopen( json );
                        break;
                    }
                    case WORK_ITEM_UPDATED:
                    {
                        new AzureWorkItemWebhookProcessor( engine ).processWorkItemUpdate( json );
                        break;
                    }
                    case WORK_ITEM_DELETED:
                    {

                        new AzureWorkItemWebhookProcessor( engine ).processWorkItemDelete( json );
                        break;
                    }
                }
            }
            catch( Exception e )
            {
                log.error( "Azure Git webhook was received but error occurred: " + e.getMessage(), e );
            }
            finally
            {
                // Runs on success, on failure and for unhandled event types alike, so every
                // borrowed engine goes back to the manager.
                engineManager.putBack( engine, true );
            }
        } );
    }
}
