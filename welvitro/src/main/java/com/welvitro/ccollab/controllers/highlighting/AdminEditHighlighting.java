/*
 * Runs the admin wizard step that edits one syntax highlighting schema, picked by the "schemaId"
 * page-state value. doInit loads the schema and builds the edit form. doAdminPageLoad first lets
 * the form run an action and saves only if none ran. print shows the schema title and the form.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.controllers.AbstractAdminWizardPage;
import com.welvitro.ccollab.datamodel.HighlightingSchema;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.owasp.esapi.ESAPI;

public class AdminEditHighlighting extends HighlightingController 
{
	private IHighlightingSchema schema = null;
	private EditHighlightingSchemaForm editHighlightingSchemaForm;

	/**
	 * Loads lazily: ids of zero or less, including the default -1, leave the field null, so the
	 * load is tried again on every call.
	 */
	IHighlightingSchema getSchema()
	{
		if(schema == null)
		{
			Integer schemaId = getPageState().registerPageStateInteger("schemaId", -1);
			if (schemaId > 0)
				schema = (IHighlightingSchema)engine.loadEngineObjectById(HighlightingSchema.class, schemaId);
		}
		
		return schema;
	}
	
	@Override
	protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws AbstractAdminWizardPage.CollabAdminChangeException
	{
		if (!fillFormSuccessful)
			return null;

		// executeAction in BaseHighlightingForm returns false, so the save path runs unless
		// EditHighlightingSchemaForm handles an action itself.
		boolean isActionExecuted = editHighlightingSchemaForm.executeAction();
		if (!isActionExecuted)
		{
			boolean isDataSaved = editHighlightingSchemaForm.saveData();
			// The success message needs both a successful save and no errors recorded during the
			// request.
			if (isDataSaved && !haveErrors())
			{
				appendMessage("The schema was saved successfully.");
				formsRegenerate();
			}
		}
		return null;
	}

	@Override
	protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException 
	{
		// The title is HTML-encoded because it is placed inside raw heading markup.
		final String pageDescription = String.format("<h2>Edit '%s' Syntax Highlighting Schema</h2>",
				ESAPI.encoder().encodeForHTML(schema.getTitle()));
		out.println(pageDescription);
		editHighlightingSchemaForm.print(out);
	}

	@Override
	public String getHelpContextToken() 
	{
		return "admin-syntax-highlighting";
	}

	@Override
	public String getPageTitle() 
	{
		return "Syntax Highlighting Schema Editor";
	}

	@Override
	public void doInit() throws CollabException 
	{
		super.doInit();

		// the field is read before getSchema() loads it, so this only skips when already loaded or not loadable
		if (schema == getSchema())
			return;
		
		editHighlightingSchemaForm = new EditHighlightingSchemaForm(this, getSchema());
		addForm(editHighlightingSchemaForm);
	}
}
