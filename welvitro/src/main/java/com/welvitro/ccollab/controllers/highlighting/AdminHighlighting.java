/*
 * Runs the admin page that manages syntax highlighting schemas. It shows a create form, a table of
 * all schemas sorted by title, and a form to restore the default schemas. doAdminPageLoad handles
 * one submission per request in a fixed order: new schema form, then restore defaults, then an
 * "action=delete" request parameter. Each of these returns null to stay on this page. The forms
 * built in doInit must exist before doAdminPageLoad or print runs.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.controllers.AbstractAdminWizardPage;
import com.welvitro.ccollab.datamodel.HighlightingSchema;
import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.owasp.esapi.ESAPI;

public class AdminHighlighting extends HighlightingController
{
	private NewHighlightingSchemaForm newSchemaForm;
	private RestoreDefaultHighlightingSchemasForm restoreDefaultsHighlightingSchemasForm;

	/**
	 * Only schemas that implement IHasId have an id to link to. Any other schema throws
	 * UnsupportedOperationException, and that ends print.
	 */
	private Integer getSchemaId(IHighlightingSchema schema)
	{
		if (schema instanceof IHasId)
			return ((IHasId)schema).getId();
		
		throw new UnsupportedOperationException();
	}

	/**
	 * A new AdminEditHighlighting instance is made only to build its own URL. The page=Admin and
	 * step=AdminEditHighlighting parameters choose the wizard step, and schemaId is read back in
	 * its getSchema.
	 */
	private String getUrlToEditSchema(IHighlightingSchema schema)
	{
		Integer schemaId = getSchemaId(schema);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", "Admin");
		params.put("schemaId", schemaId.toString());
		params.put("step", "AdminEditHighlighting");
		AdminEditHighlighting editHighlightingPage = new AdminEditHighlighting();
		return editHighlightingPage.getUrlToSelf(params);
	}

	private ActionBase createEditSchemaAction(IHighlightingSchema schema)
	{
		String urlToEdit = getUrlToEditSchema(schema);
		return new ActionBase(schema.getTitle(), urlToEdit, "Edit this syntax highlighting schema");
	}

	/**
	 * The link points back to this page with action=delete and the schema id. The onclick handler
	 * returns the result of confirm, so Cancel stops the link from being followed.
	 */
	private ActionBase createDeleteSchemaAction(IHighlightingSchema schema)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "delete");
		Integer schemaId = getSchemaId(schema);
		params.put("schemaId", schemaId.toString());
		final String onDeleteClickJScriptHandler =
				String.format("return confirm('%s');",
					"Are you sure you want to delete this schema? This action cannot be undone.");
		return new ActionBase("Delete", getUrlToSelf(params),
				String.format("Delete '%s' syntax highlighting schema",schema.getTitle()),
				onDeleteClickJScriptHandler);
	}

	@Override
	protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws AbstractAdminWizardPage.CollabAdminChangeException
	{
		if (!fillFormSuccessful)
			return null;

		// Both forms are asked in turn; the first one that saves without errors ends the request,
		// so the restore form is only tried when the new schema form did not save.
		boolean isDataSaved = newSchemaForm.saveData();
		if (isDataSaved && !haveErrors())
		{
			appendMessage("The schema was saved successfully.");
			formsRegenerate();
			return null;
		}

		boolean isRestoreDefaultSchemas = restoreDefaultsHighlightingSchemasForm.saveData();
		if (isRestoreDefaultSchemas && !haveErrors())
		{
			appendMessage("Default schemas restored.");
			formsRegenerate();
			return null;
		}

		HttpServletRequest request = getRequest();
		String requestAction = request.getParameter("action");
		if ("delete".equals(requestAction))
		{
			// The permission check runs before the schema is loaded or deleted.
			assertCanChange();

			// A missing or non-numeric schemaId falls back to id 0. If no schema is found, nothing
			// is deleted and no message is shown.
			final HighlightingSchema schema = engine.loadEngineObjectById(
					HighlightingSchema.class,
					NumberUtils.parseInteger(request.getParameter("schemaId"), 0));
			if (schema != null)
			{
				schema.delete();
				// The title is read from the object after delete and HTML-encoded, because the
				// message is shown as HTML.
				String formattedSchemaTitle = ESAPI.encoder().encodeForHTML(schema.getTitle());
				appendMessage(String.format("Schema %s was deleted.", formattedSchemaTitle));
				// The highlighting cache is reset only after a deletion. Saves through the forms
				// above do not reset it here.
				resetHighlightingCache();
				return null;
			}
		}

		return null;
	}

	@Override
	protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
	{
		out.println("<h2 class=\"workspace-header\">Manage Syntax Highlighting Settings</h2>");
		CommonHtml.printTitleBoxStart(out, "Create New Schema");
		CommonHtml.printTitleBoxStartContent(out);
			newSchemaForm.printAsLongForm(this, out);
		CommonHtml.printTitleBoxEnd(out);
		
		// The table has three columns: the schema name as an edit link, the description, and a
		// delete link.
		DataTable schemasTable = new DataTable();
			DataColumnAction titleActionColumn = new DataColumnAction("Schema Name");
			titleActionColumn.setTitleInBrackets(false);

			IDataColumn nameColumn = schemasTable.addColumn(titleActionColumn);
			nameColumn.setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false);
			schemasTable.addColumn(new DataColumnFormatted("Description"));
			schemasTable.addColumn(new DataColumnAction());

		IHighlightingSchemasManager dataAccess = getHighlightingManager();
		Collection<IHighlightingSchema> highlightingSchemas = dataAccess.enumSchemas();

		List<IHighlightingSchema> sortedSchemas = new ArrayList<IHighlightingSchema>(highlightingSchemas);
		// Titles are compared ignoring case, so "java", "C++", "Perl" are listed as C++, java,
		// Perl.
		Collections.sort(sortedSchemas, new Comparator<IHighlightingSchema>() {
			@Override
			public int compare(IHighlightingSchema o1, IHighlightingSchema o2) {
			return o1.getTitle().compareToIgnoreCase(o2.getTitle());
			}
		});


		for (IHighlightingSchema schema : sortedSchemas)
		{
			ArrayList<IAction> editAction = new ArrayList<IAction>();
			editAction.add(createEditSchemaAction(schema));
			ArrayList<IAction> deleteAction = new ArrayList<IAction>();
			deleteAction.add(createDeleteSchemaAction(schema));
			schemasTable.addRow(editAction, schema.getDescription(), deleteAction);
		}

		final TitleBox box = new TitleBox("Schemas List");
		box.printTitleBoxStart(out);
			schemasTable.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
		box.printTitleBoxEnd(out);

		CommonHtml.printTitleBoxStart(out, "Restore default highlighting schemas");
		CommonHtml.printTitleBoxStartContent(out);
			restoreDefaultsHighlightingSchemasForm.printAsLongForm(this, out);
		CommonHtml.printTitleBoxEnd(out);
	}

	@Override
	public String getHelpContextToken()
	{
		return "admin-syntax-highlighting";
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.HIGHLIGHTING;
	}

	@Override
	public String getPageTitle()
	{
		return "Syntax Highlighting";
	}

	/**
	 * The forms are registered with addForm. doAdminPageLoad and print use these fields without
	 * null checks.
	 */
	@Override
	public void doInit() throws CollabException
	{
		super.doInit();

		newSchemaForm = new NewHighlightingSchemaForm(this);
		addForm(newSchemaForm);

		restoreDefaultsHighlightingSchemasForm = new RestoreDefaultHighlightingSchemasForm(this);
		addForm(restoreDefaultsHighlightingSchemasForm);
	}
}
