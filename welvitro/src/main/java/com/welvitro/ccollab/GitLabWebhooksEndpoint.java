/*
 * Accepts GitLab webhook calls. After checking the integration flag and the event header, it reads
 * the body and token, answers 202 and queues a task. That task borrows an engine, checks the token
 * and dispatches push, pull request and comment events to a single GitLabProcessor.
 */
package com.welvitro.ccollab;

import com.google.common.io.CharStreams;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitLabProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabEvent;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GitLabWebhooksEndpoint extends HttpServlet
{

	public static final Log log = LogFactory.getLog(GitLabWebhooksEndpoint.class);

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Engine reqEngine = CollabReusable.getEngine(req);
		boolean enabled = reqEngine.getSystemGlobals().getEnableGitLabIntegration();
		if (!enabled)
		{
			log.warn("Webhook event was received, but the GitLab integration is not enabled.");
			return;
		}

		GitLabEvent event = GitLabEvent.byValue(req.getHeader("X-Gitlab-Event"));
		// An unknown or missing event header ends the request without setting a status.
		if (event == null)
			return;

		// The body and the token are read before the work is queued, because the request cannot be
		// used once the request has completed.
		String json = CharStreams.toString(req.getReader());
		String token = req.getHeader("X-Gitlab-Token");

		// The caller gets 202 before processing starts; processing failures are only logged and
		// never reach the response.
		resp.setStatus(HttpServletResponse.SC_ACCEPTED);

		CodeCollaborator.getRemoteSystemExecutor().execute(
				() -> {
					// Runs on the remote-system executor. The engine is returned in finally even
					// if getEngine threw and engine is still null.
					IEngineManager engineManager = CollabReusable.getEngineManager();
					Engine engine = null;
					try
					{
						engine = new EngineManagerUtil(engineManager).getEngine();
						GitLabProcessor processor = new GitLabProcessor(engine, json);

						// The token from the X-Gitlab-Token header is checked before any event is
						// processed; a mismatch is logged and the task ends.
						if (!processor.isSecure(token))
						{
							log.error("GitLab and webhook payload`s secret tokens do not match");
							return;
						}
						// The same processor serves every case. Events with no case fall to
						// default and do nothing.
						switch (event)
						{
							case PUSH:
								processor.processPush(json);
								break;
							case PULL_REQUEST:
								processor.processPullRequest(json);
								break;
							case COMMENT:
								processor.processCommentCreate(json);
								break;
							default:
								break;
						}
					}
					catch (Exception e)
					{
						log.error("GitLab webhook was received but error occurred: " + e.getMessage(), e);
					}
					finally
					{
						engineManager.putBack(engine, true);
					}
				}
		);
	}
}
