/*
 * Renders the defect edit panel from a UiBinder template and forwards button clicks to the
 * presenter set through setPresenter, which must be non-null before any click. The
 * create-external-bug button opens the presenter's external dialog when external issue info has
 * loaded, and otherwise opens the presenter's create-bug URI in a new window or, without one, sets
 * an explanatory hint. The save button's enabled state and tooltip follow the form's validity
 * reason.
 */
package com.welvitro.ccollab.webclient.common.defect.edit;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.defect.external.TrackDefectExternallyDialog;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormViewImpl;
import com.welvitro.ccollab.webclient.common.defect.form.IDefectFormView;

public class DefectEditViewImpl extends Composite implements IDefectEditView
{
	private static final String MESSAGE_ADMIN_DOES_NOT_CONFIGURE_BUG_TRACKER_FEATURE = "Your administrator has not configured this feature.";
	private static final String EDIT_WORD = "Edit";
	private static final String SAVE_CHANGES_BUTTON_HINT = "Save changes";

	public static final String CREATE_EXTERNAL_BUG_BUTTON_TEXT = "Export issue";
	public static final String CREATE_EXTERNAL_BUG_BUTTON_HINT = "Create new issue in the bug tracker";
	public static final String TRACK_BUG_EXTERNALLY_BUTTON_TEXT = "Track externally";
	public static final String TRACK_BUG_EXTERNALLY_BUTTON_HINT = "Track the issue externally";

	private static final String EMPTY_STRING = "";
	private static final String BLANK_PAGE = "_blank";

	private static DefectEditViewImplUiBinder uiBinder = GWT.create(DefectEditViewImplUiBinder.class);

	@UiField
	InlineLabel defectWordLabel;

	@UiField
	InlineLabel idLabel;

	@UiField
	DefectFormViewImpl form;

	@UiField
	ToolButton createExternalBugButton;

	@UiField
	InlineLabel updateIcon;

	@UiField
	FlowPanel editButtonsPanel;

	@UiField
	Button cancelEditAnchor;

	@UiField
	Button saveAnchor;

	private DefectEditPresenter presenter;
	/**
	 * Last external name reported through the presenter's listener; starts empty and is passed to
	 * the track-externally dialog.
	 */
	private String externalName = EMPTY_STRING;

	public DefectEditViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));
		// Must come after createAndBindUi, which creates editButtonsPanel.
		editButtonsPanel.getElement().setId("editButtonsPanelDiv");
	}

	@Override
	public void setPresenter(DefectEditPresenter presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public void setDefectLabel(String defectWord)
	{
		// For example, "Defect" yields "Edit Defect:".
		String editDefect = EDIT_WORD + " " + defectWord + ":";
		defectWordLabel.setText(editDefect);
	}

	@Override
	public void setDefectId(int id)
	{
		// For example, id 42 is shown as "D42".
		idLabel.setText("D" + id);
	}

	@Override
	public IDefectFormView getForm()
	{
		return form;
	}

	@Override
	public void setCreateBugUri(SafeUri uri)
	{
	}

	@Override
	public void setExternalName(String externalName)
	{
		this.externalName = externalName;
	}

	@Override
	public void setWhyNotAllowedToSave(String whyNot)
	{
		// A null or empty reason means the form is valid: save is enabled with the standard hint;
		// otherwise it is disabled and the reason becomes its tooltip.
		boolean enabled = Strings.isNullOrEmpty(whyNot);
		saveAnchor.setEnabled(enabled);
		saveAnchor.setTitle(enabled ? SAVE_CHANGES_BUTTON_HINT : whyNot);
	}

	@Override
	public void trackExternally(String externalName)
	{
		// Forwards to the presenter, which marks the defect external and ends the edit on success.
		presenter.trackExternally(externalName);
	}

	/**
	 * Opens bug tracking system with attached bug URI. If admin has not configured the feature to create external bugs, this method
	 * only sets a hint on the button explaining that
	 */
	private void createExternalBug()
	{
		SafeUri uri = presenter.getUri();

		// A null URI means no create-bug template is configured; setTitle(null) clears a hint left
		// by an earlier click.
		boolean isValidUri = uri != null;
		if (isValidUri)
		{
			createExternalBugButton.setTitle(null);
			// The "_blank" target opens the URI in a new browser window with no extra window
			// features.
			Window.open(uri.asString(), BLANK_PAGE, EMPTY_STRING);
		}
		else
		{
			createExternalBugButton.setTitle(MESSAGE_ADMIN_DOES_NOT_CONFIGURE_BUG_TRACKER_FEATURE);
		}
	}

	@UiHandler("trackBugExternallyButton")
	void onTrackBugExternallyButtonClick(ClickEvent event)
	{
		TrackDefectExternallyDialog.show(this, externalName);
	}

	@UiHandler("createExternalBugButton")
	void onCreateExternalBugButtonClick(ClickEvent event)
	{
		// Non-null metadata selects the in-app dialog; otherwise the URL-template path in
		// createExternalBug runs.
		if (presenter.getExternalIssueMeta() != null)
		{
			presenter.openExternalDefectWindow();
		}
		else
		{
			createExternalBug();
		}
	}

	@UiHandler("cancelEditAnchor")
	void onCancelEditAnchorClick(ClickEvent event)
	{
		presenter.cancel();
	}

	@UiHandler("saveAnchor")
	void onSaveAnchorClick(ClickEvent event)
	{
		presenter.save();
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		form.ensureDebugId(baseID + ".form");
		defectWordLabel.ensureDebugId(baseID + "defectWord");
		idLabel.ensureDebugId(baseID + ".id");
		createExternalBugButton.ensureDebugId(baseID + ".createBugLink");
		editButtonsPanel.ensureDebugId(baseID + ".editButtons");
		cancelEditAnchor.ensureDebugId(baseID + ".cancelEdit");
		saveAnchor.ensureDebugId(baseID + ".save");
	}

	/**
	 * Called after the external issue request either succeeds or fails, so the button never stays
	 * disabled waiting for it.
	 */
	@Override
	public void externalIssueInfoReady()
	{
		createExternalBugButton.setEnabled(true);
		updateIcon.setVisible(false);
	}

	interface DefectEditViewImplUiBinder extends UiBinder<Widget, DefectEditViewImpl>
	{
	}

}
