/*
 * Receives Bitbucket webhook POSTs and, when the integration is enabled, processes them on a
 * background executor. The X-Event-Key header is matched against both the Server and the SaaS
 * event enums, and requests that match neither are dropped before the body is read. A recognized
 * request gets 202 at once. A worker thread then borrows an engine, passes the JSON to a
 * BitbucketServerProcessor or a BitbucketSaasProcessor according to which enum matched, logs any
 * exception and returns the engine in finally.
 */
package com.welvitro.ccollab;

import com.google.common.io.CharStreams;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasEvent;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerEvent;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BitbucketWebhooksEndpoint extends HttpServlet
{
    public static final Log log = LogFactory.getLog( BitbucketWebhooksEndpoint.class );
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        boolean enabled = CollabReusable.getEngine( req ).getSystemGlobals().getEnableBitbucketIntegration();
        if( !enabled )
        {
            log.warn( "Webhook event was received, but the Bitbucket integration is not enabled." );
            return;
        }

        BitbucketSaasEvent saasEvent = BitbucketSaasEvent.byValue( req.getHeader( "X-Event-Key" ) );
        // Both lookups use the same header value; which enum recognizes it decides which processor
        // family handles the event.
        BitbucketServerEvent serverEvent = BitbucketServerEvent.byValue( req.getHeader( "X-Event-Key" ) );
        if( saasEvent == null && serverEvent == null )
        {
            // Unknown or missing event keys end here, with the body unread and the container's
            // default response status.
            return;
        }

        // getReader decodes using the request's declared character encoding, unlike the Azure
        // endpoint, which forces UTF-8.
        String json = CharStreams.toString( req.getReader() );

        resp.setStatus( HttpServletResponse.SC_ACCEPTED );
        // The lambda captures saasEvent, serverEvent and json, all fixed before submission, so the
        // worker does not touch the request object.
        CodeCollaborator.getRemoteSystemExecutor().execute( () ->
        {
            IEngineManager engineManager = CollabReusable.getEngineManager();
            Engine engine = null;
            try
            {
                engine = new EngineManagerUtil( engineManager ).getEngine();
                // If a header value were known to both enums, the Server branch wins and the SaaS
                // value is ignored.
                if( serverEvent != null )
                {
                    // A single processor is built per event, from the same JSON that is also
                    // passed to each process call.
                    BitbucketServerProcessor processorServer = new BitbucketServerProcessor( engine, json );
                    switch( serverEvent )
                    {
                        case PUSH:
                        {
                            processorServer.processPush( json );
                            break;
                        }
                        case PULL_REQUEST_OPENED:
                        {
                            processorServer.processPullRequest( json );
                            break;
                        }
                        case PULL_REQUEST_MERGED:
                        // Merged and declined pull requests share the same close handling.
                        case PULL_REQUEST_DECLINED:
                        {
                            processorServer.processPullRequestClose( json );
                            break;
                        }
                        case PULL_REQUEST_COMMENT_ADDED:
                        {
                            processorServer.processPullRequestCommentCreate( json );
                            break;
                        }
                        case COMMIT_COMMENT_ADDED:
                        {
                            processorServer.processCommitCommentCreate( json );
                            break;
                        }
                    }
                }
                else
                {
                    BitbucketSaasProcessor processorSaas = new BitbucketSaasProcessor( engine, json );
                    // saasEvent cannot be null here, because the early return above leaves at
                    // least one enum value set and serverEvent was null.
                    switch( saasEvent )
                    {
                        case PUSH:
                        {
                            processorSaas.processPush( json );
                            break;
                        }
                        case PULL_REQUEST_CREATED:
                        {
                            processorSaas.processPullRequestCreate( json );
                            break;
                        }
                        case PULL_REQUEST_UPDATED:
                        {
                            processorSaas.processPullRequestUpdate( json );
                            break;
                        }
                        case PULL_REQUEST_MERGED:
                        case PULL_REQUEST_DECLINED:
                        {
                            processorSaas.processPullRequestClose( json );
                            break;
                        }
                        case PULL_REQUEST_COMMENT_CREATED:
                        {
                            processorSaas.processPullRequestCommentCreate( json );
                            break;
                        }
                        case COMMIT_COMMENT_CREATED:
                        {
                            processorSaas.processCommitCommentCreate( json );
                            break;
                        }
                    }
                }
            }
            catch( Exception e )
            {
                log.error( "Bitbucket webhook was received but error occurred: " + e.getMessage(), e );
            }
            finally
            {
                // Always returns the engine, even when getEngine or a processor failed or the
                // event had no matching case.
                engineManager.putBack( engine, true );
            }
        } );
    }
}
