/*
 * Accepts GitHub webhook calls and hands them to background processing. After checking that the
 * integration is on and the event header is known, it reads the body and signature, waits, answers
 * 202 and queues a task on the remote-system executor. That task borrows an engine, verifies the
 * signature and dispatches on the event type. Status events fall through the queued switch and are
 * handled on the request thread after queuing instead, with their own signature check and engine.
 */
package com.welvitro.ccollab;

import com.google.common.io.CharStreams;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubBuildStatusProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GitHubWebhooksEndpoint extends HttpServlet
{

	public static final Log log = LogFactory.getLog(GitHubWebhooksEndpoint.class);

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Engine reqEngine = CollabReusable.getEngine(req);
		boolean enabled = reqEngine.getSystemGlobals().getEnableGitHubIntegration();
		if (!enabled)
		{
			log.warn("Webhook event was received, but the GitHub integration is not enabled.");
			return;
		}

		GitHubEvent event = GitHubEvent.byValue(req.getHeader("x-github-event"));
		// An unknown or missing event header ends the request without setting a status, so the
		// container's default status is sent.
		if (event == null)
			return;

		String json = CharStreams.toString(new BufferedReader(new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8)));
		// So is the signature: the request is recycled once it has been answered.
		String signature = req.getHeader("x-hub-signature");

		try
		{
			// Holds the request thread for three seconds before answering; an interrupt only ends
			// the wait early.
			Thread.sleep(3000);
		}
		catch (final InterruptedException ignored)
		{
		}

		resp.setStatus(HttpServletResponse.SC_ACCEPTED);

		// The task captures json, signature and event, all read from the request beforehand. The
		// engine is handed back in finally even when getEngine threw and engine is still null.
		CodeCollaborator.getRemoteSystemExecutor().execute(
				() -> {
					IEngineManager engineManager = CollabReusable.getEngineManager();
					Engine engine = null;
					try
					{
						engine = new EngineManagerUtil(engineManager).getEngine();

						GitHubProcessor processor = new GitHubProcessor(engine, json);
						// This processor is used only for the signature check over the raw body;
						// each event case below builds its own GitHubProcessor.
						if (!processor.isSecure(json, signature))
						{
							log.error("GitHub and webhook payload`s secret tokens do not match");
							return;
						}

						switch (event)
						{
							case PUSH:
								new GitHubProcessor(engine, json).processPush(json);
								break;
							case PULL_REQUEST:
								new GitHubProcessor(engine, json).processPullRequest(json);
								break;
							case COMMIT_COMMENT_CREATED:
								new GitHubProcessor(engine, json).processCommitCommentCreate(json);
								break;
							case PULL_REQUEST_COMMENT_CREATED:
							case PULL_REQUEST_DIFF_COMMENT_CREATED:
								new GitHubProcessor(engine, json).processPullRequestComment(json);
								break;
							case PING:
								new GitHubProcessor(engine, json).processPing(json);
								break;
							default:
								break;
						}
					}
					catch (Exception e)
					{
						log.error("GitHub webhook was received but error occurred: " + e.getMessage(), e);
					}
					finally
					{
						engineManager.putBack(engine, true);
					}
				}
		);

		// STATUS has no case in the queued switch, so for it the task only checks the signature.
		// Here it is processed synchronously, after the 202 status was set.
		if (GitHubEvent.STATUS.equals(event))
		{
			IEngineManager engineManager = CollabReusable.getEngineManager();
			Engine engine = null;
			try
			{
				engine = new EngineManagerUtil(engineManager).getEngine();
				if (!new GitHubProcessor(engine, json).isSecure(json, req.getHeader("x-hub-signature")))
				{
					log.error("GitHub and webhook payload`s secret tokens do not match");
					return;
				}
				new GitHubBuildStatusProcessor(engine, json).updateBuildStatusFromPayload(json);
			}
			catch (Exception e)
			{
				log.error("GitHub webhook was received but error occurred: " + e.getMessage(), e);
			}
			finally
			{
				engineManager.putBack(engine, true);
			}
		}
	}
}
