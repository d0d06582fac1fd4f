package com.welvitro.ccollab.controllers.ajax;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.JsonControllerBase;
import com.welvitro.extjs.progress.ServerProgressManager;
import com.welvitro.extjs.progress.ServerProgressMonitor;
import com.welvitro.io.JsonWriter;

import java.io.IOException;

/**
 * Returns server progress report.
 * <p/>
 * Returns the json with the following attributes:
 * <list>
 * <li><strong>msg</strong>: string, progress message</li>
 * <li><strong>pct</strong>: integer, percents done</li>
 * <li><strong>success</strong>: bool, false if no monitor with the given ID exists</li>
 * </list>
 */
public class AjaxServerProgressReport extends JsonControllerBase
{
	public static final String PARAM_MONITOR_GUID = "monitorGuid";
	public static final String RESULT_SUCCESS = "success";
	public static final String RESULT_PERCENT_DONE = "pct";
	public static final String RESULT_MESSAGE = "msg";

	@Override
	protected void print(JsonWriter json) throws IOException, CollabException
	{
		// The parameter is not checked. If it is absent, null is passed on, and the message below
		// would read "Monitor ID 'null' does not exist."
		String monitorId = getRequest().getParameter(PARAM_MONITOR_GUID);
		ServerProgressMonitor monitor = ServerProgressManager.INSTANCE.getProgressMonitor(monitorId);
		// An unknown id is not an error response. It is a normal object with success false and an
		// explanatory msg.
		if (monitor == null)
		{
			json.printObjectStart();
				json.printProperty(RESULT_SUCCESS, false);
				json.printProperty(RESULT_MESSAGE, "Monitor ID '" + monitorId + "' does not exist.");
			json.printObjectEnd();
			return;
		}

		json.printObjectStart();
			json.printProperty(RESULT_SUCCESS, true);
			json.printProperty(RESULT_PERCENT_DONE, monitor.getPercentDone());
			// Task and subtask are joined with " - ", e.g. "Import - Reading files".
			json.printProperty(RESULT_MESSAGE, monitor.getTaskName() + " - " + monitor.getSubTaskName());
		json.printObjectEnd();
	}

	@Override
	protected void registerPageState()
	{
		// nothing to be done here
	}

	@Override
	protected void createForms()
	{
		// nothing to create
	}
}
