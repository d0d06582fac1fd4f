/*
 * Forms a base class for schema settings tabs. It keeps the schema, the same object as
 * IHighlightingSchemaDataAccess, and the controller's engine. getRequestActionName lets a tab read
 * the "action" parameter only when the request's "tabId" matches its own token, so several tabs on
 * one page each react only to their own requests.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.html.form.Form;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class BaseHighlightingTab extends SettingsFormTab
{
	protected final IHighlightingSchema schema;
	protected final IHighlightingSchemaDataAccess schemaData;
	protected final Engine engine;

	public BaseHighlightingTab(String tabId,
			String tabTitle,
			String tabHint,
			IHighlightingSchema schema,
			Form[] forms,
			Controller controller)
	{
		super(tabId, tabTitle, tabHint, forms, controller);

		this.schema = schema;
		// A null or unsupported schema throws AssertionError here, so the tab is never built
		// without data access.
		this.schemaData = getSchemaDataAccess(schema);
		this.engine = getController().getEngine();
	}

	protected IHighlightingSchemaDataAccess getSchemaDataAccess(IHighlightingSchema schema)
	{
		if (schema instanceof IHighlightingSchemaDataAccess)
			return (IHighlightingSchemaDataAccess)schema;

		throw new AssertionError("IHighlightingSchemaDataAccess must be supported by IHighlightingSchema implementation.");
	}

	protected String getRequestActionName()
	{
		Controller controller = getController();
		if (controller == null)
			return null;

		HttpServletRequest request = controller.getRequest();
		if (request == null)
			return null;

		String tabId = request.getParameter("tabId");
		String thisTabId = getToken();
		// StringUtils.equals treats two nulls as equal, so a tab with a null token would match a
		// request with no tabId.
		if (!StringUtils.equals(thisTabId, tabId))
			return null;

		return request.getParameter("action");
	}

	public boolean executeAction()
	{
		return false;
	}

	public void saveData()
	{
	}
}
