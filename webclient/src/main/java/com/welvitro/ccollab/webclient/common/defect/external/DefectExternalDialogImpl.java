/*
 * Builds and runs a dialog that files the current defect as an issue in a remote tracker. The
 * constructor stores the defect, review data and remote-system metadata. init then lays out five
 * fixed rows in a FlexTable: summary and description prefilled from the defect, its comments and
 * custom fields, a read-only remote system name, and project and issue-type pickers. Choosing an
 * issue type appends one row per required remote field, with an input widget chosen by field type
 * and tracked by field id; changing the project clears those rows. On OK the form is validated,
 * the inputs become typed field data, and an asynchronous API call creates the issue and passes
 * its id back to the parent view.
 */
package com.welvitro.ccollab.webclient.common.defect.external;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DoubleBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.google.gwt.user.datepicker.client.DateBox;
import com.google.gwt.user.datepicker.client.DateBox.Format;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldAllowedValueInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueRequiredFieldData;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ExternalIssueData;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ExternalIssueRequiredFieldData;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.webclient.common.defect.edit.IDefectEditView;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.utils.date.CustomFormat;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implements IUserDateTimeFormat so the date utility can hand it the user's date and time
 * patterns; all comment, date and time formatting here goes through those patterns.
 */
public class DefectExternalDialogImpl extends StandardDialog implements IUserDateTimeFormat {
	/**
	 * CSS class names bound from the UiBinder template; textBox is reused for most input widgets,
	 * and hint styles the text in the third column.
	 */
	interface MyStyle extends CssResource {
		
		String errorList();

		String textBox();
		
		String textArea();
		
		String hint();

	}

	interface Binder extends UiBinder<Widget, DefectExternalDialogImpl> {
	}

	@SuppressWarnings("hiding")
	private static final Binder uiBinder = GWT.create( Binder.class );
	/**
	 * Count of fixed rows, indices 0 to 4; any row at or past this index is a required-field row
	 * and is removed when the project or issue type changes.
	 */
	private final static Integer CONSTANT_FIELDS_NUMBER = 5;

	/**
	 * Column layout of every row: label, input, then an optional hint; summary and description
	 * span the input and hint columns through COLUMN_SPAN.
	 */
	private final static int TITLE_COLUMN_INDEX = 0;
	private final static int CONTENT_COLUMN_INDEX = 1;
	private final static int LAST_COLUMN_INDEX = 2;
	private final static int COLUMN_SPAN = 2;

	private final static String SUMMARY_TITLE = "Summary";
	private final static int SUMMARY_ROW_INDEX = 0;

	private final static String DESCRIPTION_TITLE = "Description";
	private final static int DESCRIPTION_ROW_INDEX = 1;

	private final static String REMOTE_SYSTEM_TITLE = "Remote System";
	private final static int REMOTE_SYSTEM_ROW_INDEX = 2;

	private final static String PROJECT_TITLE = "Project";
	private final static int PROJECT_ROW_INDEX = 3;

	private final static String ISSUE_TYPE_TITLE = "Issue type";
	private final static int ISSUE_TYPE_ROW_INDEX = 4;
	
	/**
	 * Time picker granularity: TIME_STEP is 3600 / 4 * 1000 = 900000 ms, a quarter hour, and
	 * TIME_HOUR is 3600000 ms.
	 */
	private static final long TIME_SECOND = 1000L;
	private static final long TIME_STEP = 3600L / 4 * TIME_SECOND;
	private static final long TIME_HOUR = 3600L * TIME_SECOND;

	private static String DIALOG_CAPTION = "Create external issue";
	private static String CREATE_ISSUE_BUTTON_TEXT = "Create Issue";

	@UiField
	MyStyle style;
	@UiField
	HTMLPanel panel;
	@UiField
	HTML errorHTML;

	private IUnversionedClientApiAsync api;
	private IDefectEditView parentView;

	/**
	 * Copied from the remote system at construction and sent with the create request.
	 */
	private int remoteSystemId;
	private int reviewId;
	private IExternalIssueInfo externalIssueInfo;
	/**
	 * Written into the description as the defect chat transcript.
	 */
	private ArrayList<? extends IComment> comments;
	private String reviewOverview;
	/**
	 * Custom field name to its values; each entry becomes one line at the top of the description.
	 */
	private Map<String, HashSet<String>> customFields;

	/**
	 * Holds both the five fixed rows and the dynamic required-field rows below them.
	 */
	private FlexTable table;

	private TextBox summary;
	private TextArea description;
	private ValueListBox<String> projectSelect;
	private ValueListBox<String> issueTypeSelect;
	/**
	 * Maps a remote field id to the widget holding its value: a single input, or a panel for
	 * date-time, checkbox and radio fields. getRequiredFields and requiredFieldsValid read it back
	 * by casting according to the field type.
	 */
	private Map<String, Widget> requiredFields = new HashMap<String, Widget>();

	
	/**
	 * Null until setUserDateTimeFormat supplies one or getUserDateTimeFormat creates a default.
	 */
	private UserDateTimeFormat userDateTimeFormat;
	/**
	 * Taken from the refresh context's model; its text seeds the summary.
	 */
	private IDefect defect;

	/**
	 * Fields must be assigned before init because setSummary and setDescription read defect,
	 * customFields, reviewOverview and comments. externalIssueInfo must have a remote system,
	 * since its id and title are read directly.
	 */
	public DefectExternalDialogImpl( IModelRefreshContext<? extends IDefect> context, IUnversionedClientApiAsync api, 
		IDefectEditView parentView, int reviewId, IExternalIssueInfo externalIssueInfo,
		ArrayList<? extends IComment> comments, String reviewOverview,
		Map<String, HashSet<String>> customFields, IErrorHandler errorHandler) {
		setWidget( uiBinder.createAndBindUi( this ) );
		setText( DIALOG_CAPTION );

		this.api = api;
		this.parentView = parentView;

		this.remoteSystemId = externalIssueInfo.getRemoteSystem().getId();
		this.reviewId = reviewId;
		this.externalIssueInfo = externalIssueInfo;
		this.comments = comments;
		this.reviewOverview = reviewOverview;
		this.customFields = customFields;
		this.defect = context.getModel();

		// This dialog is passed as the IUserDateTimeFormat target; a format supplied through
		// setUserDateTimeFormat takes effect there, and until then composeDescription uses a
		// default UserDateTimeFormat.
		DateUtils.setUserDateTimeFormatFromApi(this, api, errorHandler);
		
		init();
	}

	/**
	 * Builds rows in index order so each setter writes to its own fixed row, then adds the table
	 * to the bound panel and centers the dialog after the content is in place.
	 */
	private void init() {
		final Button okButton = getOkButton();
		okButton.setText(CREATE_ISSUE_BUTTON_TEXT);

		table = new FlexTable();

		setSummary();

		setDescription();

		setRemoteSystem();

		setProject();

		setIssueType();

		panel.add( table );

		center();
	}

	/**
	 * The list starts with the default project's issue types but no selected value, so validate
	 * reports an error until the user picks one. Picking a type drops old required rows, fetches
	 * required fields for the current project and new type, filters out those already shown as
	 * fixed rows, adds one row each, and re-centers because the dialog height changes.
	 */
	private void setIssueType() {
		Label issueTypeSelectLabel = new Label( ISSUE_TYPE_TITLE );
		table.setWidget( ISSUE_TYPE_ROW_INDEX, TITLE_COLUMN_INDEX, issueTypeSelectLabel );

		issueTypeSelect = new ValueListBox<String>();
		List<String> issueTypes = externalIssueInfo.getIssueTypes( externalIssueInfo.getDefaultProject() );
		issueTypeSelect.setAcceptableValues( issueTypes );
		issueTypeSelect.addStyleName( style.textBox() );
		issueTypeSelect.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				removeRequiredFieldsRows();
				List<IExternalIssueFieldInfo> requiredFields = externalIssueInfo.getRequiredFields(projectSelect
						.getValue(), event.getValue());
				requiredFields = excludeFields(requiredFields);
				for ( IExternalIssueFieldInfo field : requiredFields ) {
					addRequiredFieldRow(field);
				}
				center();
			};
		});
		table.setWidget( ISSUE_TYPE_ROW_INDEX, CONTENT_COLUMN_INDEX, issueTypeSelect );
		table.setWidget( ISSUE_TYPE_ROW_INDEX, LAST_COLUMN_INDEX, null );
	}

	/**
	 * Preselects the default project. On change it removes required rows and swaps in the new
	 * project's issue types with an empty value; setValue without the fire flag raises no change
	 * event, so no required rows appear until a type is chosen again.
	 */
	private void setProject() {
		Label projectSelectLabel = new Label( PROJECT_TITLE );
		table.setWidget( PROJECT_ROW_INDEX, TITLE_COLUMN_INDEX, projectSelectLabel );

		projectSelect = new ValueListBox<String>();
		projectSelect.setValue(externalIssueInfo.getDefaultProject());
		projectSelect.setAcceptableValues( externalIssueInfo.getProjectNames() );
		projectSelect.addStyleName( style.textBox() );
		projectSelect.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				removeRequiredFieldsRows();
				List<String> issueTypes = externalIssueInfo.getIssueTypes(event.getValue());
				issueTypeSelect.setAcceptableValues(issueTypes);
				issueTypeSelect.setValue("");
			}
		});
		table.setWidget( PROJECT_ROW_INDEX, CONTENT_COLUMN_INDEX, projectSelect );
		table.setWidget( PROJECT_ROW_INDEX, LAST_COLUMN_INDEX, null );
	}

	/**
	 * Read-only label; remoteSystemId is fixed at construction, so the system cannot be changed
	 * here.
	 */
	private void setRemoteSystem() {
		Label remoteSystemLabel = new Label( REMOTE_SYSTEM_TITLE );
		table.setWidget( REMOTE_SYSTEM_ROW_INDEX, TITLE_COLUMN_INDEX, remoteSystemLabel );

		Label remoteSystem = new Label();
		remoteSystem.setText(externalIssueInfo.getRemoteSystem().getTitle());
		table.setWidget( REMOTE_SYSTEM_ROW_INDEX, CONTENT_COLUMN_INDEX, remoteSystem );
	}

	/**
	 * Column span 2 lets the text box cover the content and hint columns. The defect text is
	 * passed through removeFormatWithSpecSymbols before display, and that converted text is what
	 * is sent unless the user edits it.
	 */
	private void setSummary() {
		table.getFlexCellFormatter().setColSpan( SUMMARY_ROW_INDEX, CONTENT_COLUMN_INDEX, COLUMN_SPAN );

		Label summaryLabel = new Label( SUMMARY_TITLE );
		table.setWidget( SUMMARY_ROW_INDEX, TITLE_COLUMN_INDEX, summaryLabel );

		summary = new TextBox();
		String defectText = ExtendedSafeHtmlUtils.removeFormatWithSpecSymbols(defect.getText());
		summary.setText(defectText);
		summary.addStyleName( style.textBox() );
		table.setWidget( SUMMARY_ROW_INDEX, CONTENT_COLUMN_INDEX, summary );
	}

	/**
	 * Called from init and again from updateDateTimeFormats; each call puts a new TextArea in the
	 * same cell, so any edits the user made to the description are replaced by freshly composed
	 * text.
	 */
	private void setDescription() {
		table.getFlexCellFormatter().setColSpan( DESCRIPTION_ROW_INDEX, CONTENT_COLUMN_INDEX, COLUMN_SPAN );

		Label descriptionLabel = new Label( DESCRIPTION_TITLE );
		table.setWidget( DESCRIPTION_ROW_INDEX, TITLE_COLUMN_INDEX, descriptionLabel );

		description = new TextArea();
		String descriptionText = composeDescription();
		description.setText(descriptionText);
		description.addStyleName( style.textArea() );
		table.setWidget( DESCRIPTION_ROW_INDEX, CONTENT_COLUMN_INDEX, description );
	}

	/**
	 * Builds the text in three parts: one line per custom field, an optional overview line, then
	 * the defect chat. For example, a field Severity with value Major, overview Fix soon and one
	 * comment give "Severity: Major", "Overview: Fix soon", a blank line, "Defect chat:", then a
	 * line of creator name, formatted date and trimmed text.
	 */
	private String composeDescription() {
		StringBuilder text = new StringBuilder();
		for ( Entry<String, HashSet<String>> customField : customFields.entrySet() ) {
			text.append( customField.getKey() ).append( ": " );
			// Joiner skips null values; an empty set leaves just the key and the colon.
			Joiner.on( ", " ).skipNulls().appendTo( text, customField.getValue() );
			text.append( "\n" );
		}

		// Skipped when the overview is null or empty.
		if ( !Strings.isNullOrEmpty( reviewOverview ) ) {
			text.append( "Overview: " );
			text.append( reviewOverview );
			text.append( "\n" );
		}

		text.append( "\n" ).append( "Defect chat:" ).append( "\n" );
		for ( final IComment comment : comments ) {
			IContributor commentCreator = comment.getCreator();
			String commentCreatorName = commentCreator.getDisplayName();
			text.append( commentCreatorName ).append( " " );
			// Uses the user's date-time pattern, or the default one before setUserDateTimeFormat
			// has run.
			DateTimeFormat dateTimeFormat = getDateTimeFormat();
			Date commentCreationDate = comment.getCreationDate();
			String formattedDateTime = dateTimeFormat.format( commentCreationDate );
			text.append( formattedDateTime ).append( " " );
			String commentText = ExtendedSafeHtmlUtils.removeFormatWithSpecSymbols(comment.getText());
			String commentTextTrimmed = commentText.trim();
			text.append( commentTextTrimmed );
			text.append( "\n" );
		}
		return text.toString();
	}

	/**
	 * Removes rows at index 5 until only the fixed rows remain; for example, with 8 rows it
	 * removes row 5 three times as later rows shift up. The map is replaced so validation and
	 * submission no longer read stale field ids.
	 */
	private void removeRequiredFieldsRows() {
		while ( CONSTANT_FIELDS_NUMBER < table.getRowCount() ) {
			table.removeRow(CONSTANT_FIELDS_NUMBER);
		}
		requiredFields = new HashMap<String, Widget>();
	}

	/**
	 * Exclude fields, that already hardcoded on view
	 */
	private List<IExternalIssueFieldInfo> excludeFields(List<IExternalIssueFieldInfo> fields) {
		// The match is exact and case-sensitive on the field name; the remaining fields keep their
		// order, and an empty input gives an empty list.
		List<String> strings = Arrays.asList("Summary", "Project", "Issue Type", "Reporter");
		List<IExternalIssueFieldInfo> filtered = new ArrayList<IExternalIssueFieldInfo>(fields.size());
		for (IExternalIssueFieldInfo field : fields) {
			if (!strings.contains(field.getName())) {
				filtered.add(field);
			}
		}
		
		return filtered;
	}
	
	/**
	 * Appends at the current row count, so each new row follows the fixed rows and any rows
	 * already added. Each handled type gets a widget stored under the field id; a type matched by
	 * no branch adds no row and no map entry. Hints go in the last column only in the text-box and
	 * number branches.
	 */
	private void addRequiredFieldRow(IExternalIssueFieldInfo field) {
		int rows = table.getRowCount();
		
		final Label label = new Label(field.getName());
		Label hint = composeHint(field.getRequiredFieldType());

		// These five types share a single-line text box; the array types are split on commas when
		// read back.
		if ( ExternalIssueRequiredFieldType.TEXT_FIELD.equals(field.getRequiredFieldType()) ||
			ExternalIssueRequiredFieldType.USER_PICKER.equals(field.getRequiredFieldType()) ||
			ExternalIssueRequiredFieldType.STRING_ARRAY.equals(field.getRequiredFieldType()) ||
			ExternalIssueRequiredFieldType.OBJECT_ARRAY.equals(field.getRequiredFieldType()) ||
			ExternalIssueRequiredFieldType.URL.equals(field.getRequiredFieldType()) ) {
			TextBox input = new TextBox();
			input.addStyleName(style.textBox());
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, input);
			table.setWidget( rows, LAST_COLUMN_INDEX, hint);
			requiredFields.put(field.getId(), input);
		} else if ( ExternalIssueRequiredFieldType.TEXT_AREA.equals(field.getRequiredFieldType()) ) {
			TextArea input = new TextArea();
			input.addStyleName(style.textBox());
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, input);
			requiredFields.put(field.getId(), input);
		} else if ( ExternalIssueRequiredFieldType.NUMBER.equals(field.getRequiredFieldType()) ) {
			DoubleBox input = new DoubleBox();
			input.addStyleName(style.textBox());
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, input);
			table.setWidget( rows, LAST_COLUMN_INDEX, hint);
			requiredFields.put(field.getId(), input);
		} else if ( ExternalIssueRequiredFieldType.DATE.equals(field.getRequiredFieldType()) ) {
			// Displays and later parses the date with the user's date pattern.
			final DateBox input = new DateBox();
			DateTimeFormat dateFormat = getDateFormat();
			Format customDateFormat = new CustomFormat( dateFormat );
			input.setFormat(customDateFormat);
			// Typing in the text box clears the picker's selection and fires its change event, so
			// the picker holds no old selection once the date is typed by hand.
			input.getTextBox().addValueChangeHandler(new ValueChangeHandler<String>() {
				@Override
				public void onValueChange(ValueChangeEvent<String> event) {
					input.getDatePicker().setValue(null, true);
				}
			});
			input.addStyleName(style.textBox());
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, input);
			requiredFields.put(field.getId(), input);
		} else if ( ExternalIssueRequiredFieldType.DATE_TIME.equals(field.getRequiredFieldType()) ) {
			final DateBox dateInput = new DateBox();
			DateTimeFormat dateFormat = getDateFormat();
			Format customDateFormat = new CustomFormat( dateFormat );
			dateInput.setFormat(customDateFormat);
			dateInput.getTextBox().addValueChangeHandler(new ValueChangeHandler<String>() {
				@Override
				public void onValueChange(ValueChangeEvent<String> event) {
					dateInput.getDatePicker().setValue(null, true);
				}
			});
			
			ListBox timeInput = new ListBox();

			// One entry per time step from midnight up to the last step of the day
			Date date = new Date();
			// Moves the date to midnight so the list starts at the beginning of the day.
			CalendarUtil.resetTime(date);
			// With a 15 minute step this is 86400000 / 900000 - 1 = 95, which together with the
			// midnight entry gives 96 choices from midnight through 23:45, each shown in the
			// user's time pattern.
			long iterations = 24L * TIME_HOUR / TIME_STEP - 1;
			DateTimeFormat timeFormat = getTimeFormat();
			String formattedTime = timeFormat.format(date);
			timeInput.addItem(formattedTime);
			while(iterations > 0) {
				--iterations;
				date = new Date(date.getTime() + TIME_STEP);
				formattedTime = timeFormat.format(date);
				timeInput.addItem(formattedTime);
			}

			// The date box must be added before the time list; getRequiredFields and
			// requiredFieldsValid read them back in that order through the panel iterator.
			HorizontalPanel panel = new HorizontalPanel();
			panel.addStyleName(style.textBox());
			panel.add(dateInput);
			panel.add(timeInput);
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, panel);
			requiredFields.put(field.getId(), panel);
		} else if ( ExternalIssueRequiredFieldType.SINGLE_OPTION.equals(field.getRequiredFieldType()) ||
				ExternalIssueRequiredFieldType.PRIORITY.equals(field.getRequiredFieldType()) ) {
			ListBox input = new ListBox();
			for (IExternalIssueFieldAllowedValueInfo value : field.getAllowedValues()) {
				input.addItem(value.getValue());
			}
			input.addStyleName(style.textBox());
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, input);
			requiredFields.put(field.getId(), input);
		} else if ( ExternalIssueRequiredFieldType.MULTI_OPTION.equals(field.getRequiredFieldType()) ) {
			ListBox input = new ListBox();
			input.setMultipleSelect(true);
			for (IExternalIssueFieldAllowedValueInfo value : field.getAllowedValues()) {
				input.addItem(value.getValue());
			}
			input.addStyleName(style.textBox());
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, input);
			requiredFields.put(field.getId(), input);
		} else if ( ExternalIssueRequiredFieldType.CHECKBOX.equals(field.getRequiredFieldType()) ) {
			// One checkbox per allowed value, labelled with that value; the labels of the checked
			// boxes are read back as the field's values.
			VerticalPanel panel = new VerticalPanel();
			panel.setSpacing(10);
			for (IExternalIssueFieldAllowedValueInfo value : field.getAllowedValues()) {
				CheckBox input = new CheckBox(value.getValue());
				panel.add(input);
			}
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, panel);
			requiredFields.put(field.getId(), panel);
		} else if ( ExternalIssueRequiredFieldType.RADIOBUTTON.equals(field.getRequiredFieldType()) ) {
			VerticalPanel panel = new VerticalPanel();
			for (IExternalIssueFieldAllowedValueInfo value : field.getAllowedValues()) {
				// Using the field id as the group name makes the buttons of one field mutually
				// exclusive without affecting other fields.
				RadioButton input = new RadioButton(field.getId(), value.getValue());
				input.setValue(panel.getWidgetCount() == 0); // Default value is first button
				panel.add(input);
			}
			table.setWidget( rows, TITLE_COLUMN_INDEX, label);
			table.setWidget( rows, CONTENT_COLUMN_INDEX, panel);
			requiredFields.put(field.getId(), panel);
		}
	}

	/**
	 * Always returns a label with the hint style; types without a case get an empty label.
	 */
	private Label composeHint(ExternalIssueRequiredFieldType fieldType) {
		Label hint = new Label();
		hint.setStyleName(style.hint());

		switch ( fieldType ) {
			case URL:
				hint.setText("Valid URL");
				break;
			case NUMBER:
				hint.setText("Numeric (floating point) field");
				break;
			case OBJECT_ARRAY:
			case STRING_ARRAY:
				hint.setText("Comma-separated list of values");
				break;
			case USER_PICKER:
				hint.setText("Single user username");
				break;
			default:
				break;
		}
		return hint;
	}

	/**
	 * Converts each tracked widget into typed field data, looking the field type up again from the
	 * current project and issue type, so each cast must match the widget addRequiredFieldRow built
	 * for that type. The output follows the map's iteration order.
	 */
	private List<IExternalIssueRequiredFieldData> getRequiredFields() {
		List<IExternalIssueRequiredFieldData> result = new ArrayList<IExternalIssueRequiredFieldData>();
		for (Entry<String, Widget> data : requiredFields.entrySet()) {
			String fieldId = data.getKey();
			Widget input = data.getValue();
			
			IExternalIssueFieldInfo fieldInfo = externalIssueInfo.getField(projectSelect.getValue(), issueTypeSelect.getValue(),
				fieldId);
			ExternalIssueRequiredFieldType fieldType = fieldInfo.getRequiredFieldType();
			
			if ( ExternalIssueRequiredFieldType.TEXT_FIELD.equals(fieldType) ||
				ExternalIssueRequiredFieldType.USER_PICKER.equals(fieldType) ||
				ExternalIssueRequiredFieldType.URL.equals(fieldType) ) {
				String valueStr = ((TextBox)input).getValue();
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, valueStr));
			} else if ( ExternalIssueRequiredFieldType.STRING_ARRAY.equals(fieldType) ||
				ExternalIssueRequiredFieldType.OBJECT_ARRAY.equals(fieldType) ) {
				String valueStr = ((TextBox)input).getValue();
				// Splits on commas without trimming, so "a, b" gives "a" and " b", and an empty
				// box gives a single empty string.
				List<String> valueList = Arrays.asList(valueStr.split(","));
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, valueList));
			} else if ( ExternalIssueRequiredFieldType.TEXT_AREA.equals(fieldType) ) {
				String valueStr = ((TextArea)input).getValue();
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, valueStr));
			} else if ( ExternalIssueRequiredFieldType.NUMBER.equals(fieldType) ) {
				Double valueDouble = ((DoubleBox)input).getValue();
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, valueDouble));
			} else if ( ExternalIssueRequiredFieldType.DATE.equals(fieldType) ) {
				// Parses the box text with the user's date pattern; DateTimeFormat.parse throws
				// IllegalArgumentException when the text does not match.
				String dateStr = ((DateBox)input).getTextBox().getText();
				DateTimeFormat dateFormat = getDateFormat();
				Date date = dateFormat.parse(dateStr);
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, date));
			} else if ( ExternalIssueRequiredFieldType.DATE_TIME.equals(fieldType) ) {
				Iterator<Widget> widgetIterator = ((HorizontalPanel)input).iterator();
				String dateStr = ((DateBox)widgetIterator.next()).getTextBox().getText();
				String timeStr = ((ListBox)widgetIterator.next()).getSelectedValue();
				DateTimeFormat dateTimeFormat = getDateTimeFormat();
				// Joins the date text and the selected time with a space and parses them with the
				// user's date-time pattern, so that pattern must accept this combined form.
				Date date = dateTimeFormat.parse(dateStr + " " + timeStr);
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, date));
			} else if ( ExternalIssueRequiredFieldType.RADIOBUTTON.equals(fieldType) ) {
				Iterator<Widget> widgetIterator = ((VerticalPanel)input).iterator();
				while ( widgetIterator.hasNext() ) {
					RadioButton widget = (RadioButton) widgetIterator.next();
					// Only checked buttons add an entry; the first button starts checked, so one
					// entry is normally added per radio field.
					if ( widget.getValue() ) {
						result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, widget.getText()));
					}
				}
			} else if ( ExternalIssueRequiredFieldType.CHECKBOX.equals(fieldType) ) {
				Iterator<Widget> widgetIterator = ((VerticalPanel)input).iterator();
				List<String> values = new ArrayList<String>();
				while ( widgetIterator.hasNext() ) {
					CheckBox widget = (CheckBox) widgetIterator.next();
					if ( widget.getValue() ) {
						values.add(widget.getText());
					}
				}
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, values));
			} else if ( ExternalIssueRequiredFieldType.SINGLE_OPTION.equals(fieldType) ) {
				String value = ((ListBox)input).getSelectedValue();
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, value));
			} else if ( ExternalIssueRequiredFieldType.PRIORITY.equals(fieldType) ) {
				String value = ((ListBox)input).getSelectedValue();
				// Sends the allowed value's id, looked up by the selected text, instead of the
				// text itself.
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, fieldInfo.getAllowedValueIdByValue(value)));
			} else if ( ExternalIssueRequiredFieldType.MULTI_OPTION.equals(fieldType) ) {
				// Collects the text of every selected item in list order; no selection gives an
				// empty list.
				List<String> values = new ArrayList<String>();
				for (int i = 0; i < ((ListBox)input).getItemCount(); i++) {
					if ( ((ListBox)input).isItemSelected(i) ) {
						values.add(((ListBox)input).getItemText(i));
					}
				}
				result.add(new ExternalIssueRequiredFieldData(fieldId, fieldType, values));
			}
		}
		
		return result;
	}

	/**
	 * Tests tracked widgets by type: text, number and date inputs must be non-empty, checkbox and
	 * multi-select fields need at least one selected item, and single-choice lists need a selected
	 * value. A matched type returns its result from inside the loop, and an empty map gives true.
	 */
	private boolean requiredFieldsValid() {
		for (Entry<String, Widget> data : requiredFields.entrySet()) {
			String fieldId = data.getKey();
			Widget input = data.getValue();
			
			ExternalIssueRequiredFieldType fieldType = externalIssueInfo.getField(projectSelect.getValue(), issueTypeSelect.getValue(),
				fieldId).getRequiredFieldType();
			if ( ExternalIssueRequiredFieldType.TEXT_FIELD.equals(fieldType) ||
				ExternalIssueRequiredFieldType.USER_PICKER.equals(fieldType) ||
				ExternalIssueRequiredFieldType.STRING_ARRAY.equals(fieldType) ||
				ExternalIssueRequiredFieldType.OBJECT_ARRAY.equals(fieldType) ||
				ExternalIssueRequiredFieldType.URL.equals(fieldType) ) {
				String valueStr = ((TextBox)input).getValue();
				return !Strings.isNullOrEmpty(valueStr);
			} else if ( ExternalIssueRequiredFieldType.NUMBER.equals(fieldType) ) {
				Double valueDouble = ((DoubleBox)input).getValue();
				return valueDouble != null;
			} else if ( ExternalIssueRequiredFieldType.DATE.equals(fieldType) ) {
				String dateStr = ((DateBox)input).getTextBox().getText();
				return !Strings.isNullOrEmpty(dateStr);
			} else if ( ExternalIssueRequiredFieldType.DATE_TIME.equals(fieldType) ) {
				Iterator<Widget> widgetIterator = ((HorizontalPanel)input).iterator();
				// Only the date text is checked here, not the time list.
				String dateStr = ((DateBox)widgetIterator.next()).getTextBox().getText();
				return !Strings.isNullOrEmpty(dateStr);
			} else if ( ExternalIssueRequiredFieldType.CHECKBOX.equals(fieldType) ) {
				Iterator<Widget> widgetIterator = ((VerticalPanel)input).iterator();
				List<String> values = new ArrayList<String>();
				while ( widgetIterator.hasNext() ) {
					CheckBox widget = (CheckBox) widgetIterator.next();
					if ( widget.getValue() ) {
						values.add(widget.getText());
					}
				}
				return !values.isEmpty();
			} else if ( ExternalIssueRequiredFieldType.SINGLE_OPTION.equals(fieldType) ||
				ExternalIssueRequiredFieldType.PRIORITY.equals(fieldType) ) {
				String valueStr = ((ListBox)input).getSelectedValue();
				return !Strings.isNullOrEmpty(valueStr);
			} else if ( ExternalIssueRequiredFieldType.MULTI_OPTION.equals(fieldType) ) {
				List<String> values = new ArrayList<String>();
				for (int i = 0; i < ((ListBox)input).getItemCount(); i++) {
					if ( ((ListBox)input).isItemSelected(i) ) {
						values.add(((ListBox)input).getItemText(i));
					}
				}
				return !values.isEmpty();
			}
		}
		return true;
	}

	/**
	 * Clears old errors first, so a passing check leaves none shown. All failures of the fixed and
	 * required fields collapse into one message shown as an HTML list; the result is true only
	 * when no message was added.
	 */
	private boolean validate() {
		errorHTML.setHTML("");

		List<String> errorList = new ArrayList<String>();

		// The issue type is null until the user picks one.
		if ( summary.getText().isEmpty() || projectSelect.getValue() == null ||
			issueTypeSelect.getValue() == null || !requiredFieldsValid() ) {
			errorList.add("<li>All fields should be populated.</li>");
		}

		if ( !errorList.isEmpty() ) {
			StringBuilder errorHtmlStr = new StringBuilder();
			errorHtmlStr.append( "<ul>" );
			for ( String errorStr : errorList ) {
				errorHtmlStr.append( errorStr );
			}
			errorHtmlStr.append( "</ul>" );
			errorHTML.setHTML( errorHtmlStr.toString() );
		}

		return errorList.isEmpty();
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		summary.ensureDebugId( baseID + ".summary" );
		description.ensureDebugId( baseID + ".description" );
		projectSelect.ensureDebugId( baseID + ".projectSelect" );
		issueTypeSelect.ensureDebugId( baseID + ".issueTypeSelect" );
	}

	@Override
	protected void performOk() {
		if ( validate() ) {
			final Button okButton = getOkButton();
			okButton.setEnabled( false );

			api.createExternalDefect(
					new ExternalIssueData(remoteSystemId, reviewId, projectSelect.getValue(), issueTypeSelect.getValue(), summary.getText(),
						description.getText(), getRequiredFields() ), 
					new AsyncCallback<String>() {
						@Override
						public void onFailure( Throwable caught ) {
							// String.valueOf turns a null message into the text "null", and
							// escaping keeps server text from being read as markup.
							errorHTML.setHTML( "<ul><li>" + SafeHtmlUtils.htmlEscape( String.valueOf( caught.getMessage() ) ) + "</ul></li>" );

							okButton.setEnabled( true );
						}

						@Override
						public void onSuccess( String result ) {
							// A null result is passed on as an empty string.
							parentView.trackExternally( Strings.nullToEmpty( result ) );
							// The qualified super call reaches StandardDialog's performOk from
							// inside the callback, not this override, so validation and the
							// request are not repeated.
							DefectExternalDialogImpl.super.performOk();
						}
					});
		}
	}
	
	/**
	 * Each format getter goes through getUserDateTimeFormat, so there is always a
	 * UserDateTimeFormat to ask even before one has been supplied.
	 */
	private DateTimeFormat getDateTimeFormat() {
		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		return userDateTimeFormat.getDateTimeFormat();
	}

	private DateTimeFormat getDateFormat() {
		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		return userDateTimeFormat.getDateFormat();
	}

	private DateTimeFormat getTimeFormat() {
		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		return userDateTimeFormat.getTimeFormat();
	}

	/**
	 * Creates a default format on first use if none has been supplied, and keeps it until
	 * setUserDateTimeFormat replaces it.
	 */
	private UserDateTimeFormat getUserDateTimeFormat() {
		if (userDateTimeFormat == null) {
			userDateTimeFormat = new UserDateTimeFormat();
		}
		return userDateTimeFormat;
	}

	@Override
	public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat) {
		this.userDateTimeFormat =  userDateTimeFormat;
		updateDateTimeFormats();
	}
	

	/**
	 * Among the fixed rows only the description depends on the format, so it is the only part
	 * rebuilt.
	 */
	private void updateDateTimeFormats() {
		setDescription();
	}
	
	
	
}
