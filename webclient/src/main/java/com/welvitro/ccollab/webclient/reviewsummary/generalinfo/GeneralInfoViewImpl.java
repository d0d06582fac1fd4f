/*
 * Displays and edits a review's general information. UiBinder builds the widgets, and the edit and
 * done buttons and the editable grid are handed to the base class through its getters. Created and
 * completed dates are formatted with a user date/time format. That format is created with defaults
 * on first use and can be replaced later, which re-renders every date already held. Completion
 * decides which summary panels show: phase, state and deadline before completion, the completed
 * date after it. A modal popup is built once and reused to block the page while a save runs.
 * setPresenter must come before setDeadlineText, because that method asks the presenter whether
 * the review is completed.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;
import com.welvitro.ccollab.webclient.common.progress.ProgressIndicator;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldTargetViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;
import com.welvitro.ccollab.webclient.reviewsummary.overview.IOverviewView;
import com.welvitro.ccollab.webclient.reviewsummary.overview.OverviewViewImpl;
import com.welvitro.ccollab.webclient.utils.date.CustomFormat;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.Date;
import java.util.logging.Logger;

public class GeneralInfoViewImpl extends FieldTargetViewImpl implements IGeneralInfoView {
	private static final Logger LOGGER = Logger.getLogger(GeneralInfoViewImpl.class.getName());

	/**
	 * SafeHtmlTemplates escapes both arguments, so names and descriptions coming from the model
	 * are inserted as text rather than markup.
	 */
	private static final OptionDescriptionTemplate OPTION_TEMPLATE = GWT.create(OptionDescriptionTemplate.class);

	private static final String RESTRICT_UPLOAD_HELP = "If Yes, then the creator of the Review, the Review's authors, " +
			"and administrators will be the only ones capable of adding or removing files from the Review. " +
			"Otherwise, Review will allow all participants to perform file addition or removal. " +
			"Once a Review is underway, only the creator and administrators can change this setting.";
	private static final String NOT_AVAILABLE_STATUS = "N/A";

	private static GeneralInfoViewImplUiBinder uiBinder = GWT.create(GeneralInfoViewImplUiBinder.class);

	interface GeneralInfoViewImplUiBinder extends UiBinder<Widget, GeneralInfoViewImpl> {
	}

	@UiField
	OverviewViewImpl overviewSection;

	@UiField
	Section container;

	@UiField
	Panel phaseSummary;

	@UiField
	Label phaseSummaryLabel;

	@UiField
	Panel completedSummary;

	@UiField
	Label completedSummaryLabel;

	@UiField
	Label completedSummaryDate;

	@UiField
	Panel deadlineSummary;

	@UiField
	Label deadlineSummaryLabel;

	@UiField
	Panel stateSummary;

	@UiField
	Label stateSummaryLabel;

	@UiField
	Label roleSummaryLabel;

	@UiField
	StyledGrid styledGrid;

	@UiField
	Label roleLabel;

	@UiField
	Label createdLabel;

	@UiField
	Label groupLabelLabel;

	@UiField
	Label completedLabel;

	@UiField
	HTML rejectReason;

	@UiField
	Label restrictAccessLabel;

	@UiField
	Label restrictUploadsLabel;

	@UiField
	Button editButton;

	@UiField
	Button doneButton;

	@UiField
	FieldWidget<TextBox> titleField;

	@UiField
	FieldWidget<DateBox> deadlineField;

	@UiField
	FieldWidget<CustomValueListBox<ReviewAccess>> restrictAccessField;

	@UiField
	FieldWidget<CustomValueListBox<IReviewTemplate>> templateField;

	@UiField
	FieldWidget<CustomValueListBox<IGroup>> groupField;

	@UiField
	FieldWidget<CheckBox> restrictUploadsField;

	/**
	 * Both are built together on the first showBlockingSaveProgress call and reused for every
	 * later save.
	 */
	private PopupPanel savingBlockingPopup = null;
	private ProgressIndicator savingProgress = null;

	/**
	 * Stays null until setUserDateTimeFormat is called or getUserDateTimeFormat fills in a default
	 * instance.
	 */
	private UserDateTimeFormat userDateTimeFormat;

	/**
	 * The raw created and completed values are kept so the labels can be rebuilt when the date
	 * format changes.
	 */
	private String createdName;
	private Date createdDate;
	private Date completedDate;
	/**
	 * Kept here as well as in the base class because setDeadlineText needs
	 * presenter.isCompleted().
	 */
	private GeneralInfoActivity presenter;

	public GeneralInfoViewImpl() {
		initWidget(uiBinder.createAndBindUi(this));
		// No format has been supplied yet, so this installs the default format;
		// setUserDateTimeFormat installs the user's format later.
		setDeadlineFormat();

		// Makes the date box fire a change event with null when the deadline is cleared, so the
		// field logic can see the removal.
		deadlineField.getInput().setFireNullValues(true);
		restrictAccessField.getInput().setRenderer(new AbstractSafeHtmlRenderer<ReviewAccess>() {
			@Override
			public SafeHtml render(ReviewAccess object) {
				// Unlike the template renderer below, this one does not check for null, so every
				// access option offered must be non-null.
				return OPTION_TEMPLATE.getTemplate(object.getDisplayName(), object.getHelpText());
			}
		});

		restrictUploadsField.getInput().setTitle(GeneralInfoViewImpl.RESTRICT_UPLOAD_HELP);
		restrictUploadsLabel.setTitle(GeneralInfoViewImpl.RESTRICT_UPLOAD_HELP);

		templateField.getInput().setRenderer(new AbstractSafeHtmlRenderer<IReviewTemplate>() {
			@Override
			public SafeHtml render(IReviewTemplate item) {
				// A null item shows an empty option. An inactive template gets a suffix, so a
				// template named "Default" appears as "Default (Disabled)".
				String name = item == null ? "" : item.getName() + (item.isActive() ? "" : " (Disabled)");
				String description = item == null ? "" : Strings.nullToEmpty(item.getDescription());
				return OPTION_TEMPLATE.getTemplate(name, description);
			}
		});
	}

	/**
	 * Lazily falls back to a default UserDateTimeFormat so the date formatting helpers work before
	 * any user format is supplied.
	 */
	private UserDateTimeFormat getUserDateTimeFormat() {
		if (userDateTimeFormat == null) {
			userDateTimeFormat = new UserDateTimeFormat();
		}
		return userDateTimeFormat;
	}

	@Override
	public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat) {
		this.userDateTimeFormat = userDateTimeFormat;
		updateDateTimeFormats();
	}

	private void updateDateTimeFormats() {
		setDeadlineFormat();
		setCreatedLabel();
		setCompletedLabel();
		setCompletedSummaryDateLabel();
	}

	private String getDateString(Date date) {
		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		DateTimeFormat dateFormat = userDateTimeFormat.getDateFormat();
		return dateFormat.format(date);
	}

	private void setDeadlineFormat() {
		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		DateTimeFormat dateFormat = userDateTimeFormat.getDateFormat();
		CustomFormat customFormat = new CustomFormat(dateFormat);
		DateBox deadlineDateBox = deadlineField.getInput();
		deadlineDateBox.setFormat(customFormat);
	}

	@Override
	protected Section getContainer() {
		return container;
	}

	@Override
	protected StyledGrid getTableForEdit() {
		return styledGrid;
	}

	@Override
	protected Button getEditButton() {
		return editButton;
	}

	@Override
	protected String getEditButtonTitle() {
		return "Edit Review";
	}

	@Override
	protected Button getDoneButton() {
		return doneButton;
	}

	@Override
	protected void onEnsureDebugId(final String baseID) {
		super.onEnsureDebugId(baseID);
		overviewSection.ensureDebugId(baseID + ".overviewSection");
		completedSummary.ensureDebugId(baseID + ".completedSummary");
		deadlineSummary.ensureDebugId(baseID + " .deadlineSummary");
		phaseSummary.ensureDebugId(baseID + ".phaseSummary");
		phaseSummaryLabel.ensureDebugId(baseID + ".phaseSummaryLabel");
		stateSummary.ensureDebugId(baseID + ".stateSummary");
		stateSummaryLabel.ensureDebugId(baseID + ".stateSummaryLabel");
		completedSummaryLabel.ensureDebugId(baseID + ".completedSummaryLabel");
		completedSummaryDate.ensureDebugId(baseID + ".completedSummaryDate");
		deadlineSummaryLabel.ensureDebugId(baseID + ".deadlineSummaryLabel");
		roleSummaryLabel.ensureDebugId(baseID + ".roleSummaryLabel");
		styledGrid.ensureDebugId(baseID + ".grid");
		titleField.ensureDebugId(baseID + ".review");
		roleLabel.ensureDebugId(baseID + ".role");
		createdLabel.ensureDebugId(baseID + ".created");
		groupLabelLabel.ensureDebugId(baseID + ".groupLabel");
		completedLabel.ensureDebugId(baseID + ".completed");
		rejectReason.ensureDebugId(baseID + ".rejectReason");
		restrictAccessField.ensureDebugId(baseID + ".restrictAccess");
		restrictUploadsLabel.ensureDebugId(baseID + ".restrictUploadsLabel");
		restrictUploadsField.ensureDebugId(baseID + ".restrictUploads");
		editButton.ensureDebugId(baseID + ".editButton");
		doneButton.ensureDebugId(baseID + ".doneButton");
		deadlineField.ensureDebugId(baseID + ".deadline");
		templateField.ensureDebugId(baseID + ".template");
		groupField.ensureDebugId(baseID + ".group");
	}

	@Override
	public void setPresenter(GeneralInfoActivity presenter) {
		super.setPresenter(presenter);
		this.presenter = presenter;
	}

	@Override
	public void doLayout() {
		scheduleResize();
	}

	@Override
	public void setGroupEditable(boolean syncedFromRemoteSystem) {
		groupField.setEditable(!syncedFromRemoteSystem);
	}

	@Override
	public void setTitleHeader(String titleHeader) {
		container.setText(titleHeader);
		// The same text also becomes the browser window title.
		Window.setTitle(titleHeader);
	}

	@Override
	public IFieldView<TextBox> getTitleField() {
		return titleField;
	}

	@Override
	public IFieldView<DateBox> getDeadlineField() {
		return deadlineField;
	}

	@Override
	public void setRole(String role) {
		roleLabel.setText(role);
		roleSummaryLabel.setText(role);
	}

	@Override
	public void setCreated(String createdName, Date createdDate) {
		this.createdName = createdName;
		this.createdDate = DateUtils.getDateSafe(createdDate);
		setCreatedLabel();
	}

	/**
	 * Builds "on <date> at <time> by <name>", omitting each part whose value is null. With both
	 * set this gives, for example, "on 03/04/2021 at 10:15 AM by jsmith"; with both null the label
	 * is empty.
	 */
	private void setCreatedLabel() {
		StringBuilder createdDateStringBuilder = new StringBuilder();
		if (createdDate != null) {
			String createdDateString = getDateString(createdDate);
			String createdTimeString = getTimeString(createdDate);
			createdDateStringBuilder.append("on ").append(createdDateString).append(" at ").append(createdTimeString);
		}

		if (createdName != null) {
			createdDateStringBuilder.append(" by ").append(createdName);
		}

		String createdLabelText = createdDateStringBuilder.toString();
		createdLabel.setText(Strings.nullToEmpty(createdLabelText));
	}

	@Override
	public void setPhase(String phase) {
		phaseSummaryLabel.setText(phase);
	}

	@Override
	public void setState(String state) {
		stateSummaryLabel.setText(state);
	}

	@Override
	public void setCompletedSummaryLabel(String completedSummaryLabel) {
		this.completedSummaryLabel.setText(completedSummaryLabel);
	}

	/**
	 * The visibility checks below use the argument, not the stored field. The state panel also
	 * reads the state label's current text, so setState should run before this method.
	 */
	@Override
	public void setCompleted(Date completedDate) {
		this.completedDate = DateUtils.getDateSafe(completedDate);
		setCompletedLabel();
		setCompletedSummaryDateLabel();
		phaseSummary.setVisible(completedDate == null);
		// The state panel shows only while the review is incomplete and a non-empty state text has
		// been set.
		stateSummary.setVisible(!"".equals(stateSummaryLabel.getText()) && completedDate == null);
		completedSummary.setVisible(completedDate != null);
		// Passing true hides the deadline summary whatever its text is.
		updateDeadlineSummaryVisibility(completedDate != null);
	}

	/**
	 * Shows "N/A" while not completed; otherwise the date and the time joined by one space.
	 */
	private void setCompletedLabel() {
		String completedLabelText;
		if (completedDate == null) {
			completedLabelText = NOT_AVAILABLE_STATUS;
		} else {
			completedLabelText = getDateString(completedDate) + " " + getTimeString(completedDate);
		}

		completedLabel.setText(completedLabelText);
	}

	private String getTimeString(Date date) {
		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		DateTimeFormat timeFormat = userDateTimeFormat.getTimeFormat();
		return timeFormat.format(date);
	}

	/**
	 * The summary shows only the date part; the completed label in the grid also shows the time.
	 */
	private void setCompletedSummaryDateLabel() {
		String completedSummaryDateText;
		if (completedDate == null) {
			completedSummaryDateText = NOT_AVAILABLE_STATUS;
		} else {
			UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
			DateTimeFormat dateFormat = userDateTimeFormat.getDateFormat();
			String formattedDate = dateFormat.format(completedDate);
			completedSummaryDateText = formattedDate;
		}

		completedSummaryDate.setText(completedSummaryDateText);
	}

	@Override
	public void setRejectReasonVisibility(boolean visible) {
		// The base class shows or hides the whole grid row that holds the reject reason, not only
		// the HTML widget.
		setWidgetRowVisibility(rejectReason, visible);
	}

	@Override
	public HasHTML getRejectReason() {
		return rejectReason;
	}

	@Override
	public IFieldView<CustomValueListBox<IReviewTemplate>> getTemplateField() {
		return templateField;
	}

	@Override
	public void setGroupLabel(String groupLabel) {
		groupLabelLabel.setText(groupLabel);

		// The tooltip includes the configured group label, so a label of "Team" gives "based on
		// Team membership".
		String help = "Restrict who can access a Review, based on " + groupLabel + " membership and/or Review participation (the administrator may have set the minimum restrictions).";
		restrictAccessLabel.setTitle(help);
		restrictAccessField.getInput().setTitle(help);
	}

	@Override
	public IFieldView<CustomValueListBox<IGroup>> getGroupField() {
		return groupField;
	}

	/**
	 * {0} becomes the visible option text and {1} the hover tooltip.
	 */
	interface OptionDescriptionTemplate extends SafeHtmlTemplates {
		@Template("<span title=\"{1}\">{0}</span>")
		SafeHtml getTemplate(String label, String title);
	}

	private void updateDeadlineSummaryVisibility(boolean completed) {
		// The deadline is shown only before completion and only when there is deadline text.
		deadlineSummary.setVisible(!completed && !Strings.isNullOrEmpty(deadlineSummaryLabel.getText()));
	}

	@Override
	public void setDeadlineText(String deadlineText) {
		// A null deadline becomes an empty label, which then keeps the deadline summary hidden.
		String safeDeadLine = Strings.nullToEmpty(deadlineText);
		deadlineSummaryLabel.setText(safeDeadLine);

		// Requires setPresenter to have run first.
		boolean completed = presenter.isCompleted();
		updateDeadlineSummaryVisibility(completed);
	}

	@Override
	public IFieldView<CustomValueListBox<ReviewAccess>> getReviewAccessField() {
		return restrictAccessField;
	}

	@Override
	public IFieldView<CheckBox> getRestrictUploadsField() {
		return restrictUploadsField;
	}

	@Override
	public void showBlockingSaveProgress() {
		// The popup is modal, so the page cannot be used while it shows.
		if (savingBlockingPopup == null) {
			savingBlockingPopup = new PopupPanel();
			savingBlockingPopup.setModal(true);

			savingProgress = new ProgressIndicator();
			savingProgress.setText("Saving...");
			savingBlockingPopup.setWidget(savingProgress);
		}
		// Resets the reused indicator so each save starts from a fresh state.
		savingProgress.reset();

		// center() both shows the popup and positions it in the middle of the window.
		savingBlockingPopup.center();
	}

	@Override
	public void hideBlockingSaveProgress() {
		// Does nothing if no save progress has ever been shown.
		if (savingBlockingPopup != null) {
			savingBlockingPopup.hide();
		}
	}

	@Override
	public IOverviewView getOverview() {
		return overviewSection;
	}
}
