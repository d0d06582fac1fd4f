/*
 * Lays out the theme administration screen from a UiBinder template. The screen has a
 * single-selection theme list, title and description fields, a content slot for the selected
 * theme's editor, and new, delete, save and restore buttons. It keeps no theme state of its own:
 * each button, field change and selection goes to the activity set through setActivity. Delete and
 * restore ask for confirmation first. The selected row is the theme that new, delete and the field
 * edits act on.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.webclient.common.CellListResource;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;

public class WebUIThemesView extends Composite implements IWebUIThemesView {

	private static final IUserMessagesTemplate USER_MESSAGES_TEMPLATE = GWT.create(IUserMessagesTemplate.class);
	private static WebUIThemesViewUiBinder uiBinder = GWT.create(WebUIThemesViewUiBinder.class);

	@UiField
	Button newThemeButton;

	@UiField
	Button deleteThemeButton;

	@UiField
	Button saveThemesButton;

	@UiField
	Button restoreBuiltInThemesButton;

	/**
	 * Built in the constructor rather than by UiBinder, because it needs the custom cell and list
	 * resources.
	 */
	@UiField(provided = true)
	CellList<IWebUITheme> webUIThemesList;
	SingleSelectionModel<IWebUITheme> selectionModel;

	@UiField
	Grid webUIThemeProperties;

	@UiField
	TextBox webUIThemeTitle;

	@UiField
	TextArea webUIThemeDescription;

	@UiField
	SimplePanel webUIThemeContent;

	private IWebUIThemesActivity activity;

	public WebUIThemesView() {
		// Injects the list's CSS before any list is drawn.
		CellListResource.INSTANCE.cellListStyle().ensureInjected();

		webUIThemesList = new CellList<IWebUITheme>(new WebUIThemeCell(), CellListResource.INSTANCE);
		webUIThemesList.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);

		selectionModel = new SingleSelectionModel<IWebUITheme>();
		webUIThemesList.setSelectionModel(selectionModel);
		// Runs on every selection change and makes the title and description read-only for
		// built-in themes; the null check on activity covers selections made before setActivity.
		selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				IWebUITheme webUITheme = selectionModel.getSelectedObject();
				if (webUITheme != null) {
					webUIThemeTitle.setEnabled(!webUITheme.isBuiltIn());
					webUIThemeDescription.setEnabled(!webUITheme.isBuiltIn());
					if (activity != null) {
						activity.onWebUIThemeChanged(webUITheme);
					}
				}
			}
		});

		// Must follow the creation of webUIThemesList, because the template uses that provided
		// instance; the other UiField widgets exist only after this call.
		initWidget((Widget) uiBinder.createAndBindUi(this));

		configurePropertiesGrid();
	}

	private void configurePropertiesGrid() {

		// The label column is fixed at 60px and the value column takes the rest of the width.
		webUIThemeProperties.getColumnFormatter().setWidth(0, "60px");
		webUIThemeProperties.getColumnFormatter().setWidth(1, "100%");
	}

	@Override
	public CellList<IWebUITheme> getWebUIThemesList() {
		return webUIThemesList;
	}

	@Override
	public HasText getWebUIThemeTitle() {
		return webUIThemeTitle;
	}

	@Override
	public HasText getWebUIThemeDescription() {
		return webUIThemeDescription;
	}

	@Override
	public AcceptsOneWidget getContentWidget() {
		return webUIThemeContent;
	}

	@Override
	public void setActivity(IWebUIThemesActivity activity) {
		this.activity = activity;
	}

	@UiHandler("newThemeButton")
	void onAddWebUIThemeButtonClick(ClickEvent event) {
		// Copies the selected theme; with no selection the click does nothing.
		IWebUITheme webUITheme = getSelectedTheme();
		if (webUITheme != null) {
			activity.addWebUITheme(webUITheme);
		}
	}

	@UiHandler("saveThemesButton")
	void onSaveWebUIThemeButtonClick(ClickEvent event) {
		activity.saveWebUIThemes();
	}

	@UiHandler("deleteThemeButton")
	void onDeleteWebUIThemeButtonClick(ClickEvent event) {
		final IWebUITheme webUITheme = getSelectedTheme();
		if (webUITheme != null) {
			ConfirmDialog dialog = new ConfirmDialog(USER_MESSAGES_TEMPLATE.getDeleteThemeTitle().asString(), USER_MESSAGES_TEMPLATE.getDeleteThemeConfirmation(webUITheme.getTitle()).asString(), "Yes", "No") {
				@Override
				protected void performOk() {
					// The dialog closes before the delete request goes out, and that request's
					// result arrives later.
					hide();
					activity.deleteWebUITheme(webUITheme);
				}
			};
			dialog.center();
		}
	}

	@UiHandler("restoreBuiltInThemesButton")
	public void restoreDefaultThemesButtonClick(ClickEvent event) {
		// Needs no selection, since it acts on all built-in themes.
		ConfirmDialog dialog = new ConfirmDialog(USER_MESSAGES_TEMPLATE.getRestoreBuiltInThemesTitle().asString(), USER_MESSAGES_TEMPLATE.getRestoreBuiltInThemesConfirmation().asString(), "Yes", "No") {
			@Override
			protected void performOk() {
				hide();
				activity.restoreBuiltInWebUIThemes();
			}
		};
		dialog.center();
	}

	@UiHandler("webUIThemeTitle")
	public void onWebUIThemeTitleChanged(ChangeEvent event) {
		IWebUITheme webUITheme = getSelectedTheme();
		if (webUITheme != null) {
			activity.onWebUIThemeTitleChanged(webUITheme, webUIThemeTitle.getText());
		}
	}

	@UiHandler("webUIThemeDescription")
	public void onWebUIThemeDescriptionChanged(ChangeEvent event) {
		IWebUITheme webUITheme = getSelectedTheme();
		if (webUITheme != null) {
			activity.onWebUIThemeDescriptionChanged(webUITheme, webUIThemeDescription.getText());
		}
	}

	private IWebUITheme getSelectedTheme() {
		return selectionModel.getSelectedObject();
	}

	interface WebUIThemesViewUiBinder extends UiBinder<DockLayoutPanel, WebUIThemesView> {
	}

	/**
	 * SafeHtml templates HTML-escape the {0} argument, so a theme title containing markup shows as
	 * plain text.
	 */
	interface IUserMessagesTemplate extends SafeHtmlTemplates {
		@Template("Delete theme")
		SafeHtml getDeleteThemeTitle();

		@Template("Are you sure you want to delete {0} theme?")
		SafeHtml getDeleteThemeConfirmation(String title);

		@Template("Restore built-in themes")
		SafeHtml getRestoreBuiltInThemesTitle();

		@Template("Are you sure you want to restore built-in themes?")
		SafeHtml getRestoreBuiltInThemesConfirmation();
	}
}
