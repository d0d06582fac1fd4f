/*
 * Renders an admin page with four tabs (review, participant, defect and checklist custom fields)
 * and applies the changes submitted from it. Each tab lists a collapsible edit form for every
 * existing field and ends with a form for creating a new field. doInit builds three parallel
 * per-tab structures, all indexed 0 to 3: the edit forms, the action forms and one add form per
 * tab. It hands each tab its slice through a CustomFieldsTab. doAdminPageLoad finds the tab from
 * whichever form was submitted and applies at most one field edit, a field creation, and any move
 * or delete link command. When something changed, it purges caches, refreshes views and
 * regenerates the forms.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class AdminCustomFields extends AbstractCustomFieldsWizardPage
{
	/**
	 * Built in doInit and emitted by print; tab positions 0 to 3 match the outer indexes of forms,
	 * actionForms and addForm.
	 */
	private TabControl customFieldsTabControl;

	/**
	 * Set by doAdminPageLoad and consumed once by print, which then resets it to 0, so the chosen
	 * tab survives only into the response to a submission.
	 */
	private int activeTabIndex = 0;

	/**
	 * These strings are both the tab names and the keys printTabContent matches against getTitle()
	 * to recover the tab index.
	 */
	private static String REVIEW_CUSTOM_FIELDS_TOKEN = "Review Custom Fields";
	private static String PARTICIPANT_CUSTOM_FIELDS_TOKEN = "Participant Custom Fields";
	private static String DEFECT_CUSTOM_FIELDS_TOKEN = "Defect Custom Fields";
	private static String CHECKLIST_CUSTOM_FIELDS_TOKEN = "Checklist Custom Fields";

	/**
	 * forms[tab][i] edits the i-th description of the tab's category; actionForms[tab][i] is its
	 * parallel action form with the same length. addForm[tab] is the creation form. Index 0 is
	 * review, 1 participant, 2 defect and 3 checklist, the same index passed to CustomFieldUtils.
	 */
	private Form[][] forms;
	private Form[][] actionForms;
	private Form[] addForm;

	@Override
	public boolean hasEmDash()
	{
		return true;
	}

	public static final String PAGE_TITLE = " Custom Fields";

	@Override
	public String getPageTitle()
	{
		return PAGE_TITLE;
	}

	/**
	 * The superclass receives a one-element array holding null; the real forms arrive through
	 * setCustomFieldsSettings, which doInit calls before the tab can be printed.
	 */
	private class CustomFieldsTab extends SettingsFormTab
	{
		private String headerExplanation;
		private Controller controller;

		private Form[] forms;
		private Form[] actionForms;
		private Form addForm;

		public CustomFieldsTab(String name, String shortName, String toolTip, Form[] forms, Controller controller)
		{
			super(name, shortName, toolTip, forms, controller);
			this.controller = controller;
		}

		public void setCustomFieldsSettings(String headerExplanation, Form[] forms, Form[] actionForms, Form addForm)
		{
			this.headerExplanation = headerExplanation;
			this.forms = forms;
			this.actionForms = actionForms;
			this.addForm = addForm;
		}

		public void emitFormSection(HtmlWriter out, Form actionForm, Form editForm) throws IOException
		{
			// For click-events on the title bar icons
			String hrefCurr = AdminCustomFields.this.getUrlToSelf() + "&linkedform=" + actionForm.getName() + "&"
					+ "desciption_id" + "=" + actionForm.getInputByName("desciption_id").getDefaultValue();

			// Every title-bar link reloads this page with linkedform set to the action form's name
			// and the field id, plus a cmd. doAdminPageLoad uses these to find the action form and
			// run the command, e.g.
			// ...&linkedform=AdminDefectFieldsaction2&desciption_id=<id>&cmd=delete.
			String hrefMoveUp = hrefCurr + "&cmd=" + "moveUp";
			String hrefMoveDown = hrefCurr + "&cmd=" + "moveDown";
			String hrefDelete = hrefCurr + "&cmd=" + "delete";

			// Title-box icons
			IconImage iconMoveUp = actionForm.getInputByName("moveUp").isReadOnly() ? IconImage.MOVE_UP_DISABLED
					: IconImage.MOVE_UP;
			// The disabled icon is picked from the read-only state of the action form's
			// moveUp/moveDown input; the menu item and its link are added either way.
			IconImage iconMoveDown = actionForm.getInputByName("moveDown").isReadOnly() ? IconImage.MOVE_DOWN_DISABLED
					: IconImage.MOVE_DOWN;
			IconImage iconDelete = IconImage.DELETE;

			TitleBox titleBox = new TitleBox();
			// The field title comes from stored data, so it is HTML-encoded before being placed
			// into the title HTML.
			titleBox.setTitleHtml("CUSTOM FIELD:&nbsp;&nbsp;"
					+ ESAPI.encoder().encodeForHTML(editForm.getInputByName("title").getDefaultValue()));
			titleBox.setExpandable(true);
			// Starting contracted shows each field as just its title bar until the user expands
			// it.
			titleBox.setStartsContracted(true);

			titleBox.addMenuItem(new TitleBox.MenuItem("Move Up", iconMoveUp, "Move this field up one position",
					hrefMoveUp));
			titleBox.addMenuItem(new TitleBox.MenuItem("Move Down", iconMoveDown, "Move this field down one position",
					hrefMoveDown));
			// The onclick handler returns the result of confirm, so cancelling the dialog stops
			// the browser from following the delete link.
			titleBox.addMenuItem(new TitleBox.MenuItem("Delete", iconDelete, "Delete this meta-data field", hrefDelete)
					.setOnClickJavascript("return confirm('Are you sure you want to delete this meta-data field?\\n\\n"
							+ "This action cannot be undone.');"));

			// Start, form, end must run in this order so the edit form is written inside the title
			// box markup.
			titleBox.printTitleBoxStart(out);
			editForm.printAsLongForm(controller, out);
			titleBox.printTitleBoxEnd(out);
		}

		public void emitNewMetaDataDescriptionForm(HtmlWriter out) throws IOException
		{
			TitleBox titleBox = new TitleBox("Create New Custom Field");
			titleBox.printTitleBoxStart(out);
			addForm.printAsLongForm(controller, out);
			titleBox.printTitleBoxEnd(out);
		}

		@Override
		public void printTabContent(HtmlWriter out) throws IOException
		{

			// Create the JavaScript smart-show function.
			out.printJavaScriptStart();
			// Defines a page-level function that shows the form group named by the selected
			// option's value and hides the groups named by every other option of the same select.
			out.println("updateFormVisibility = function( selection ) {");
			out.println("  var formId = selection.form.id");
			out.println("  for( var i = 0; i<selection.length; i++ ) {");
			out.println("    if ( i == selection.selectedIndex )");
			out.println("      showFormGroup( selection.form.name, selection.options[i].value )");
			out.println("    else");
			out.println("      hideFormGroup( selection.form.name, selection.options[i].value )");
			out.println("}}");
			out.printJavaScriptEnd();

			out.println(Strings.indentHeaderHtml(ESAPI.encoder().encodeForHTML(getTitle())));

			CommonHtml.printTutorialBoxStart(out, false);
			out.println("<p>" + headerExplanation + "</p>");
			out.println("<p><b>Click on the title-bar for any field to edit</b>, or create a new field using the form at the bottom of the page.</p>");
			CommonHtml.printTutorialBoxEnd(out);

			// Display forms for existing fields
			for (int i = 0; i < forms.length; i++)
			{
				// actionForms and forms are built in parallel by initForms, so index i in both
				// refers to the same field.
				emitFormSection(out, actionForms[i], forms[i]);
			}

			// Recovers the tab's category index from its title. A title matching none of the four
			// tokens stays at 0.
			int index = 0;
			if (REVIEW_CUSTOM_FIELDS_TOKEN.equalsIgnoreCase(this.getTitle()))
			{
				index = 0;
			}
			else if (PARTICIPANT_CUSTOM_FIELDS_TOKEN.equalsIgnoreCase(this.getTitle()))
			{
				index = 1;
			}
			else if (DEFECT_CUSTOM_FIELDS_TOKEN.equalsIgnoreCase(this.getTitle()))
			{
				index = 2;
			}
			else if (CHECKLIST_CUSTOM_FIELDS_TOKEN.equalsIgnoreCase(this.getTitle()))
			{
				index = 3;
			}

			// A limit of -1 means unlimited. Otherwise, once the field count reaches the limit, a
			// warning replaces the creation form: with a limit of 5 and 5 existing fields, only
			// the warning is printed.
			int customFieldLimit = CustomFieldUtils.getCustomFieldLimit(index);
			if (customFieldLimit != -1 && forms.length >= customFieldLimit)
			{
				IFeatures features = Product.getFeatures();
				CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.WARNING);
				out.println(String.format(CustomFieldUtils.LIMIT_CUSTOM_FIELD_MSG, features.getPrimaryName(),
						features.getSecondaryName()));
				CommonHtml.printNoteBarEnd(out);
			}
			else
			{
				// Display new field form
				emitNewMetaDataDescriptionForm(out);
			}
		}
	}

	@Override
	protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
	{

		// Ensure tab stays where the user clicked.
		customFieldsTabControl.setActiveTabIndex(activeTabIndex);
		// Reset after use so a later load without a submission opens on the first tab again.
		activeTabIndex = 0;

		customFieldsTabControl.emit(out);
	}

	@Override
	protected boolean isIndent()
	{
		return true;
	}

	@Override
	public IconImage getIcon()
	{
		return null;
	}

	@Override
	public String getHelpContextToken()
	{
		return "admin-customfields";
	}

	/**
	 * Returns the first reason the page is unavailable, checked in order: unsupported feature,
	 * demonstration server, then user permission. Returns null when the page is available.
	 */
	@Override
	public String getWhyNotEnabled(User currentUser)
	{
		if (!isFeatureSupported())
			return getPageTitle() + " is not supported in " + Product.getFeatures().getName();

		if (Product.getFeatures() instanceof FeatureSetDemoServer)
			return "You cannot run server settings on this demonstration server."
					+ "  If you'd like to customize the server, you can download a free trial right now from <a href=\""
					+ Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";

		if (!currentUser.canEditCustomFields())
		{
			return "You are not allowed to access the Custom Fields screens.";
		}

		return null;
	}

	@Override
	public String getWhyCanNotChange()
	{
		User currentUser = getCurrentUser();
		// Any reason that blocks showing the page also blocks changing it; a blank result means
		// there is no such reason.
		String whyNotEnabled = getWhyNotEnabled(currentUser);
		if (StringUtils.isNotBlank(whyNotEnabled))
			return whyNotEnabled;

		if (!currentUser.isSystemAdministrator())
		{
			if (Product.getFeatures() instanceof FeatureSetDemoServer)
				return "You cannot change server settings on this demonstration server."
						+ "  If you'd like to customize the server, you can download a free trial right now from <a href=\""
						+ Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
		}

		if (!currentUser.canEditCustomFields())
		{
			return "You are not allowed to change the  Custom Fields settings.";
		}

		return null;
	}

	/**
	 * Loads the category's descriptions and creates an edit form and an action form for each one,
	 * registering every form with the page through the inherited addForm method. createActionForm
	 * is told whether the field is first or last in the list. A final creation form is then built
	 * from a null description.
	 */
	private void initForms(int index, String urlType, boolean allowGrouping, boolean canEditPermission)
	{
		List<MetaDataDescription> descriptions = getEngine().metaDataDescriptionsForCategory(urlType, true);
		forms[index] = new Form[descriptions.size()];
		actionForms[index] = new Form[descriptions.size()];
		for (int i = 0; i < descriptions.size(); i++)
		{
			forms[index][i] = createForm(index, descriptions.get(i), allowGrouping, canEditPermission);
			// Names combine the category prefix with the position, e.g. "AdminDefectFieldscustom2"
			// and "AdminDefectFieldsaction2". The action name is what the title-bar links send
			// back as linkedform.
			forms[index][i].setName(urlType + "custom" + i);
			this.addForm(forms[index][i]);
			actionForms[index][i] = createActionForm(descriptions.get(i), i == 0, i == descriptions.size() - 1);
			actionForms[index][i].setName(urlType + "action" + i);
			addForm(actionForms[index][i]);
		}

		addForm[index] = createForm(index, null, allowGrouping, canEditPermission);

		addForm[index].setName(urlType + "newField");

		// set form to disabled if there is already maximum number of custom fields.
		int customFieldLimit = CustomFieldUtils.getCustomFieldLimit(index);
		// With a limit of 3 and 3 existing descriptions the creation form is disabled; a limit of
		// -1 never disables it.
		if (customFieldLimit > -1 && forms[index].length >= customFieldLimit)
		{
			addForm[index].setEnabled(false);
		}

		addForm(addForm[index]);
	}

	@Override
	public void doInit()
	{
		super.doInit();

		// These forms will be active between page loads.
		forms = new Form[4][];
		actionForms = new Form[4][];
		addForm = new Form[4];

		// The call order fixes each category's index, and it must match the order in which tabs
		// are added below, because findActiveTabIndex and print use one index for both. Only the
		// participant category passes true for canEditPermission, and defects alone pass false for
		// allowGrouping.
		initForms(0, "AdminReviewFields", true, false);
		initForms(1, "AdminReviewParticipantFields", true, true);
		initForms(2, "AdminDefectFields", false, false);
		initForms(3, "AdminChecklistFields", true, false);

		customFieldsTabControl = new TabControl("CustomFields");

		/* First Tab - Review Custom Fields Settings */
		CustomFieldsTab reviewCustomFieldsTab = new CustomFieldsTab(REVIEW_CUSTOM_FIELDS_TOKEN,
				REVIEW_CUSTOM_FIELDS_TOKEN, REVIEW_CUSTOM_FIELDS_TOKEN, new Form[]
				{ null }, this);
		reviewCustomFieldsTab.setCustomFieldsSettings(getReviewCustomFieldHeaderExplanation(), forms[0],
				actionForms[0], addForm[0]);
		customFieldsTabControl.addTab(reviewCustomFieldsTab);

		/* Second Tab - Participant Custom Fields Settings */
		CustomFieldsTab participantCustomFieldsTab = new CustomFieldsTab(PARTICIPANT_CUSTOM_FIELDS_TOKEN,
				PARTICIPANT_CUSTOM_FIELDS_TOKEN, PARTICIPANT_CUSTOM_FIELDS_TOKEN, new Form[]
				{ null }, this);
		participantCustomFieldsTab.setCustomFieldsSettings(getParticipantHeaderExplanation(), forms[1], actionForms[1],
				addForm[1]);
		customFieldsTabControl.addTab(participantCustomFieldsTab);

		/* Third Tab - Defects Custom Fields Settings */
		CustomFieldsTab defectCustomFieldsTab = new CustomFieldsTab(DEFECT_CUSTOM_FIELDS_TOKEN,
				DEFECT_CUSTOM_FIELDS_TOKEN, DEFECT_CUSTOM_FIELDS_TOKEN, new Form[]
				{ null }, this);
		defectCustomFieldsTab.setCustomFieldsSettings(getDefectCustomFieldHeaderExplanation(), forms[2], actionForms[2],
				addForm[2]);
		customFieldsTabControl.addTab(defectCustomFieldsTab);

		/* Fourth Tab - Checklist Custom Fields Settings */
		CustomFieldsTab checklistCustomFieldsTab = new CustomFieldsTab(CHECKLIST_CUSTOM_FIELDS_TOKEN,
				CHECKLIST_CUSTOM_FIELDS_TOKEN, CHECKLIST_CUSTOM_FIELDS_TOKEN, new Form[]
				{ null }, this);
		checklistCustomFieldsTab.setCustomFieldsSettings(getChecklistHeaderExplanation(), forms[3], actionForms[3],
				addForm[3]);
		customFieldsTabControl.addTab(checklistCustomFieldsTab);
	}

	/**
	 * Determine if a form was submitted and if so return the index of its tab,
	 * otherwise the current active tab index.
	 */
	private int findActiveTabIndex()
	{
		// Edit forms are checked before add forms, and action forms are not checked at all, since
		// title-bar commands arrive as request parameters and are handled later in
		// doAdminPageLoad.
		for (int tabIndex = 0; tabIndex < 4; tabIndex++)
		{
			for (Form form : forms[tabIndex])
			{
				if (form.wasSubmitted())
				{
					return tabIndex;
				}
			}
		}

		// Check for a submission of the add form.
		for (int tabIndex = 0; tabIndex < 4; tabIndex++)
		{
			if (addForm[tabIndex].wasSubmitted())
			{
				return tabIndex;
			}
		}

		// With no submitted form the index carried from earlier is kept; after print has run it is
		// 0.
		return activeTabIndex;
	}

	@Override
	public Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException
	{
		// Handle any form submissions.
		boolean reloadViews = false;
		List<MetaDataDescription> descriptions;

		activeTabIndex = findActiveTabIndex();

		// Fetched for the active tab so a submitted field id can be matched against the current
		// descriptions.
		descriptions = CustomFieldUtils.getCustomFieldDescription(getEngine(), activeTabIndex);

		for (Form form : forms[activeTabIndex])
		{
			// Only the first submitted field form is processed
			if (form.wasSubmitted())
			{
				IFormInput idInput = form.getInputByName("desciption_id");
				// A null result means the submitted id no longer matches any description of this
				// category, which is reported as an error and triggers a rebuild of the forms.
				MetaDataDescription description = getMetaData(idInput.getValue(), descriptions);

				if (description != null)
				{
					// A field whose submitted maximum is below its submitted minimum is rejected
					// before anything is unpacked into the metadata.
					if (isSubmittedMaxBelowMin(form, description.getType()))
					{
						// The error is registered with no specific input; nothing is unpacked, so
						// reloadViews stays unchanged for this form.
						form.registerValidationError(
								this,
								null,
								"Field '" + ESAPI.encoder().encodeForHTML(description.getTitle())
										+ "' has a maximum that is lower than its minimum.");
					}
					else
					{
						// The field's configuration writes the form values into the description
						// and reports whether the views must be rebuilt.
						reloadViews = getCustomFieldConfiguration(description).unpackFormToMetaData(form,
								description,
								activeTabIndex);
					}
				}
				else
				{
					appendError(CustomFieldUtils.NO_LONGER_EXIST_MSG);
					reloadViews = true;
				}

				// Stops after the first submitted edit form, so at most one field is updated per
				// request.
				break;
			}
		}

		// Handle create new field form
		if (addForm[activeTabIndex].wasSubmitted())
		{
			// Disallow duplicate names
			IFormInput titleInput = addForm[activeTabIndex].getInputByName("title");
			String title = titleInput.getValue();

			// The comparison ignores case, so adding "severity" when "Severity" exists is
			// rejected. Returning null here skips creation, link commands and the reload.
			for (MetaDataDescription currentDesc : descriptions)
			{
				if (currentDesc.getTitle().equalsIgnoreCase(title))
				{
					addForm[activeTabIndex].registerValidationError(this, titleInput,
							String.format(CustomFieldUtils.ALREADY_EXIST_MSG, ESAPI.encoder().encodeForHTML(title)));
					return null;
				}
			}

			String rawType = addForm[activeTabIndex].getInputByName("type").getValue();
			// A blank type becomes null and skips both length checks. A non-blank value must be an
			// exact Type constant name, or valueOf throws IllegalArgumentException.
			MetaDataDescription.Type addFormType = StringUtils.isBlank(rawType) ? null : MetaDataDescription.Type.valueOf(rawType);
			if (addFormType == MetaDataDescription.Type.STRING)
			{
				IFormInput min = addForm[activeTabIndex].getInputByName("string_min_length");
				IFormInput max = addForm[activeTabIndex].getInputByName("string_max_length");
				// Both values must parse as integers or parseInt throws NumberFormatException. A
				// minimum of 10 with a maximum of 5 is rejected and attached to the maximum input.
				if (Integer.parseInt(max.getValue()) < Integer.parseInt(min.getValue()))
				{
					addForm[activeTabIndex]
							.registerValidationError(
									this,
									max,
									String.format(
											CustomFieldUtils.MAX_LOWER_MIN_MSG,
											ESAPI.encoder().encodeForHTML(
													addForm[activeTabIndex].getInputByName("title")
															.getValue())));
					return null;
				}
			}
			else if (addFormType == MetaDataDescription.Type.STRINGBIG)
			{
				IFormInput min = addForm[activeTabIndex].getInputByName("bigstring_min_length");
				IFormInput max = addForm[activeTabIndex].getInputByName("bigstring_max_length");

				if (Integer.parseInt(max.getValue()) < Integer.parseInt(min.getValue()))
				{
					addForm[activeTabIndex]
							.registerValidationError(
									this,
									max,
									String.format(
											CustomFieldUtils.MAX_LOWER_MIN_MSG,
											ESAPI.encoder().encodeForHTML(
													addForm[activeTabIndex].getInputByName("title")
															.getValue())));
					return null;
				}
			}

			// Runs only after the duplicate-name and length checks pass.
			reloadViews = createMetaDataFromForm(addForm[activeTabIndex], activeTabIndex);
		}

		// Handle the title-bar action links (move up, move down, delete)
		String linkedFormName = getRequest().getParameter("linkedform");
		// Link commands are matched by action form name across all four tabs, so the tab comes
		// from the link rather than from a submission. assertCanChange runs before any command.
		// activeTabIndex is moved to that tab so the page reopens on it. A cmd other than delete,
		// moveUp or moveDown does nothing.
		if (!StringUtils.isEmpty(linkedFormName))
		{
			for (int tabIndex = 0; tabIndex < 4; tabIndex++)
			{
				for (Form form : actionForms[tabIndex])
				{
					if (linkedFormName.equals(form.getName()))
					{
						assertCanChange();

						String command = getRequest().getParameter("cmd");
						String fieldId = getRequest().getParameter("desciption_id");
						descriptions = CustomFieldUtils.getCustomFieldDescription(getEngine(), tabIndex);
						activeTabIndex = tabIndex;

						if ("delete".equals(command))
						{
							reloadViews = deleteField(fieldId, descriptions);
						}
						else if ("moveUp".equals(command))
						{
							reloadViews = moveUp(fieldId, descriptions);
						}
						else if ("moveDown".equals(command))
						{
							reloadViews = moveDown(fieldId, descriptions);
						}
					}
				}
			}
		}

		if (reloadViews)
		{
			// Caches are purged and views refreshed before the forms are regenerated, so the new
			// forms are built from the updated descriptions.
			getEngine().purgeCaches(true);
			getEngine().refreshViews();
			formsRegenerate(); // Rebuild forms so they reflect the updated fields
		}

		// Ensure new field form controls have been selected.
		if (addForm[activeTabIndex].wasSubmitted())
		{
			// Rebuilds the input groups of the creation form for the submitted type, so the
			// matching group is shown when the form is redisplayed.
			String fieldType = addForm[activeTabIndex].getInputByName("type").getValue();
			// Ensure correct field group is shown for new field form.
			for (AbstractCustomFieldConfiguration<?> config : customFieldConfigurations)
			{
				config.createInputGroup(addForm[activeTabIndex], fieldType);
			}
		}

		return null;
	}

	/**
	 * Only STRING and STRINGBIG fields carry length limits; they use the "string" and "bigstring"
	 * input prefixes. Every other type, or a form lacking either input, yields false. With
	 * string_min_length 8 and string_max_length 4 the result is true.
	 */
	private static boolean isSubmittedMaxBelowMin(Form form, MetaDataDescription.Type type)
	{
		String prefix;
		if (type == MetaDataDescription.Type.STRING)
			prefix = "string";
		else if (type == MetaDataDescription.Type.STRINGBIG)
			prefix = "bigstring";
		else
			return false;
		IFormInput min = form.getInputByName(prefix + "_min_length");
		IFormInput max = form.getInputByName(prefix + "_max_length");
		return min != null && max != null && Integer.parseInt(max.getValue()) < Integer.parseInt(min.getValue());
	}

	/**
	 * When the features define a review limit other than -1, the primary and secondary names and
	 * the limit are appended, e.g. "...: 5".
	 */
	private String getReviewCustomFieldHeaderExplanation()
	{
		String reviewHeaderDefaultText = "This wizard will allow you to configure additional fields presented to the"
				+ " user when creating reviews."
				+ " By default the only custom fields are Overview and Review Reject Reasons.";

		IFeatures features = Product.getFeatures();
		if (features.getReviewCustomFieldLimit() != -1)
		{
			reviewHeaderDefaultText += " Maximum number of review custom fields for " + features.getPrimaryName() + " "
					+ features.getSecondaryName() + ": " + features.getReviewCustomFieldLimit();
		}
		return reviewHeaderDefaultText;
	}

	/**
	 * Appends the defect limit in the same way as the review text when it is not -1.
	 */
	private String getDefectCustomFieldHeaderExplanation()
	{
		String defectHeaderDefaultText = "This wizard will allow you to configure additional fields presented to the"
				+ " user when entering defects. The default custom fields are Severity and Type.";
		IFeatures features = Product.getFeatures();
		if (features.getDefectCustomFieldLimit() != -1)
		{
			defectHeaderDefaultText += " Maximum number of defect custom fields for " + features.getPrimaryName() + " "
					+ features.getSecondaryName() + ": " + features.getDefectCustomFieldLimit();
		}
		return defectHeaderDefaultText;
	}

	/**
	 * Appends the participant limit only when it is not -1.
	 */
	private String getParticipantHeaderExplanation()
	{
		String participantHeaderDefaultText = "This wizard will allow you to configure additional fields that will have"
				+ " a different value for each participant in the review.";

		IFeatures features = Product.getFeatures();
		if (features.getParticipantCustomFieldLimit() != -1)
		{
			participantHeaderDefaultText += " Maximum number of participant custom fields for "
					+ features.getPrimaryName() + " " + features.getSecondaryName() + ": "
					+ features.getParticipantCustomFieldLimit();
		}
		return participantHeaderDefaultText;
	}

	/**
	 * Appends the checklist limit only when it is not -1.
	 */
	private String getChecklistHeaderExplanation()
	{
		String checklistHeaderDefaultText = "This wizard will allow you to configure additional fields that will have"
				+ " a different custom field value for each item in the checklist in the review.";

		IFeatures features = Product.getFeatures();
		if (features.getChecklistCustomFieldLimit() != -1)
		{
			checklistHeaderDefaultText += " Maximum number of checklist custom fields for "
					+ features.getPrimaryName() + " " + features.getSecondaryName() + ": "
					+ features.getChecklistCustomFieldLimit();
		}

		return checklistHeaderDefaultText;
	}

}
