/*
 * Runs an AJAX POST action that makes the Subversion command-line client accept the server
 * certificate for one SCM configuration's repository URL. registerPageState loads the
 * configuration from the "scmConfigId" parameter, doPageLoad checks it and runs the client, and
 * print reports the outcome as JSON. Failures are recorded with appendError, so print sends
 * success false whenever any check or the certificate call failed.
 */
package com.welvitro.ccollab.controllers.ajax;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.JsonControllerBase;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.JsonWriter;
import com.welvitro.scm.impl.subversion.SubversionCommandLineClient;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class AcceptSvnServerCert extends JsonControllerBase
{
	private static final Log LOG = LogFactory.getLog(AcceptSvnServerCert.class);
	private ScmConfig scmConfig;

	@Override
	protected void createForms()
	{
		// Intentionally empty
	}
	
	@Override
	public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException
	{
		// A redirect from the base class wins over everything below, so no certificate work is
		// done when one is returned.
		Controller redirect = super.doPageLoad(fillFormSuccessful);
		if (redirect != null)
			return redirect;
		
		requirePost();
		
		// Null here means registerPageState found no configuration for the given id, including the
		// default -1.
		if (scmConfig == null)
		{
			appendError("Missing SCM Config");
			return null;
		}

		// Compared by identity against the singleton.
		if (scmConfig.getScmSystem() != SubversionSystem.INSTANCE)
		{
			appendError("This action is only applicable to Subversion");
			return null;
		}
		
		IScmOptions options = scmConfig.getConfiguration();
		SubversionCommandLineClient svn = new SubversionCommandLineClient(options.getSvnExe(), 
			options.getSvnUser(), 
			options.getSvnPasswd(), 
			null);
		
		try
		{
			// NullProgressMonitor throws away progress reports, so the caller gets no progress.
			svn.acceptServerCertificate(options.getSvnRepoUrl(), new NullProgressMonitor());
		} 
		catch (ScmCommunicationException e) 
		{
			LOG.error("Error accepting Subversion server certificate:" + e.getMessage(), e);
			appendError(e.getMessage());
		}
		
		// The result is always null, so the response is always the JSON from print.
		return null;
	}

	@Override
	protected void print(JsonWriter json) throws IOException, CollabException
	{
		json.printObjectStart();
			json.printProperty("success", !haveErrors());
		json.printObjectEnd();
	}

	@Override
	protected void registerPageState()
	{
		// The guard means the configuration is loaded at most once per controller instance.
		if (scmConfig == null)
		{
			int scmConfigId = registerPageStateInteger("scmConfigId", -1);
			scmConfig = engine.loadEngineObjectById(ScmConfig.class, scmConfigId);
		}
	}
}
