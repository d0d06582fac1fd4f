/*
 * A modal dialog that gathers the details of a calendar invite for everyone on a review and sends
 * them through the async API. The constructor builds the UI, fills two 96-entry quarter-hour time
 * lists and prefills the subject, description and recipients from the review's participants.
 * Change handlers keep the end fields in step with the start fields. On Send, validate() checks
 * every field and shows an HTML error list; only a clean form is sent. The Send button stays
 * disabled until the call fails or succeeds.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants.ical;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.google.gwt.user.datepicker.client.DateBox;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.ImageAnchor;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalEveryoneDialogImpl extends DialogBox
{
    /**
     * The date and time patterns must stay consistent with dateTimeFormat, because validate()
     * parses the date text and the selected time joined by one space with that combined pattern.
     */
    private final DateTimeFormat timeFormat = DateTimeFormat.getFormat("hh:mm aaa");
    private final DateTimeFormat dateFormat = DateTimeFormat.getFormat("EEE MM/dd/yyyy");
    private final DateTimeFormat dateTimeFormat = DateTimeFormat.getFormat("EEE MM/dd/yyyy hh:mm aaa");
    private static final long TIME_SECOND = 1000;            //second
    /**
     * 15 minutes in milliseconds, the spacing between entries in the time lists.
     */
    private static final long TIME_STEP = TIME_SECOND * 60 * 15;    //15 minutes
    private static final long TIME_HOUR = 3600000;            //hour
    /**
     * Accepts a local part, an @, and a domain holding at least one dot followed by two or more
     * letters; checked against each trimmed CC address.
     */
    private RegExp emailRegExp = RegExp.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private IUnversionedClientApiAsync api;
    private IModelRefreshContext<? extends IUnversionedReviewSummary> context;
    private int creatorId;
    /**
     * User ids of the participants that have an email address; sent as the invite's recipients
     * together with the CC list.
     */
    private Set<Integer> userIds;

    interface Binder extends UiBinder<Widget, CalEveryoneDialogImpl>
    {
    }

    @UiField
    TextBox subjectTextBox;

    @UiField
    TextBox locationTextBox;

    @UiField
    DateBox startDateBox;

    @UiField
    ImageAnchor startDateImage;

    @UiField
    ImageAnchor endDateImage;

    @UiField
    DateBox endDateBox;

    @UiField
    ListBox startTimeBox;

    @UiField
    ListBox endTimeBox;

    @UiField
    Label toListLabel;

    @UiField
    TextBox ccListTextBox;

    @UiField
    TextArea descriptionTextArea;

    @UiField
    CheckBox allDayCheckBox;

    @UiField
    HTML errorHTML;

    @UiField
    Button closeButton;

    @UiField
    Button sendButton;

    public CalEveryoneDialogImpl(IModelRefreshContext<? extends IUnversionedReviewSummary> context, IUnversionedClientApiAsync api, Pair<String, String> titleAndMessage, int userId)
    {
        // Passing false turns off auto-hide, so a click outside does not close the dialog; only
        // Close or a successful send hides it.
        super(false);

        // Set the contents of the Widget
        setWidget(GWT.<Binder>create(Binder.class).createAndBindUi(this));
        this.api = api;
        this.context = context;
        this.creatorId = userId;

        setGlassEnabled(true);
        setAnimationEnabled(true);
        setText("Collaborator iCal Invite");
        center();

        startDateBox.setFormat(new DateBox.DefaultFormat(dateFormat));
        endDateBox.setFormat(new DateBox.DefaultFormat(dateFormat));

        fillTimeList(startTimeBox);
        fillTimeList(endTimeBox);

        subjectTextBox.setText(titleAndMessage.getA());

        StringBuilder toList = new StringBuilder();
        // Only participants with a non-empty email are listed in the To label, space-separated,
        // and only their ids go into userIds, so participants without an email get no invite.
        userIds = new HashSet<Integer>(context.getModel().getParticipants().size());
        for (IReviewParticipant participant : context.getModel().getParticipants())
            if (!Strings.isNullOrEmpty(participant.getEmail()))
            {
                toList.append(participant.getEmail()).append(" ");
                userIds.add(participant.getUser().getId());
            }
        toListLabel.setText(toList.toString());
        descriptionTextArea.setText(titleAndMessage.getB());
        descriptionTextArea.setHeight("100px;");

        startDateBox.getTextBox().addValueChangeHandler(new ValueChangeHandler<String>()
        {
            @Override
            public void onValueChange(ValueChangeEvent<String> event)
            {
                // Typing a date clears the picker's selection, so picking a date afterwards, even
                // the same one, counts as a change and fires the start picker's handler below.
                startDateBox.getDatePicker().setValue(null, true);
            }
        });
        endDateBox.getTextBox().addValueChangeHandler(new ValueChangeHandler<String>()
        {
            @Override
            public void onValueChange(ValueChangeEvent<String> event)
            {
                endDateBox.getDatePicker().setValue(null, true);
            }
        });
        startDateBox.getDatePicker().addValueChangeHandler(new ValueChangeHandler<Date>()
        {
            @Override
            public void onValueChange(ValueChangeEvent<Date> event)
            {
                if (event.getValue() != null)
                {
                    // Choosing a start date in the picker copies it to the end date, both in the
                    // end picker and in its text box.
                    endDateBox.getDatePicker().setValue(event.getValue(), true);
                    endDateBox.getTextBox().setText(dateFormat.format(event.getValue()));
                }
            }
        });

        startTimeBox.addChangeHandler(new ChangeHandler()
        {

            @Override
            public void onChange(ChangeEvent event)
            {
                // Four 15-minute steps make one hour. Past the last entry the index wraps to the
                // start of the list: picking 11:30 PM (index 94) gives 98 - 96 = 2, which is 12:30
                // AM.
                int endTimeIndex = startTimeBox.getSelectedIndex() + 4;  // 1 hour later
                if (endTimeIndex >= startTimeBox.getItemCount())
                    endTimeIndex -= startTimeBox.getItemCount();
                endTimeBox.setSelectedIndex(endTimeIndex);
            }
        });
    }

    private void fillTimeList(ListBox timeListBox)
    {
        Date date = new Date();
        // Starting from midnight of today gives labels from 12:00 AM to 11:45 PM.
        CalendarUtil.resetTime(date);
        // 3600000 / 900000 = 4 steps an hour, times 24 = 96 entries; the first is added before the
        // loop, so 95 more iterations run.
        long iterations = TIME_HOUR / TIME_STEP * 24 - 1;
        timeListBox.addItem(timeFormat.format(date));
        while (iterations > 0)
        {
            iterations--;
            date = new Date(date.getTime() + TIME_STEP);
            timeListBox.addItem(timeFormat.format(date));
        }
    }

    /**
     * Collects every problem instead of stopping at the first, renders them as a list in
     * errorHTML, and returns true only when the list is empty.
     */
    private boolean validate()
    {
        // Clears errors from an earlier attempt so a now-valid form shows none.
        errorHTML.setHTML("");
        List<String> errorList = new ArrayList<String>();
        Date startDateTime = null;
        Date endDateTime = null;

        if (subjectTextBox.getText().isEmpty())
            errorList.add("<li>Subject can't be empty.</li>");
        else if (subjectTextBox.getText().length() > 255)
            errorList.add("<li>Subject can't be longer than 255.</li>");
        if (locationTextBox.getText().length() > 255)
            errorList.add("<li>Location can't be longer than 255.</li>");
        try
        {
            // Parsing the date text alone first makes sure the date box matches the date pattern
            // before the combined date-time parse.
            dateFormat.parse(startDateBox.getTextBox().getText());
            startDateTime = dateTimeFormat.parse(startDateBox.getTextBox().getText() + " " + startTimeBox.getSelectedValue());
        }
        catch (IllegalArgumentException e)
        {
            errorList.add("<li>Start time is empty or wrong format.</li>");
        }
        // For all-day events the end is not parsed, so endDateTime stays null and the start/end
        // order check below is skipped.
        if (!allDayCheckBox())
            try
            {
                dateFormat.parse(endDateBox.getTextBox().getText());
                endDateTime = dateTimeFormat.parse(endDateBox.getTextBox().getText() + " " + endTimeBox.getSelectedValue());
            }
            catch (IllegalArgumentException e)
            {
                errorList.add("<li>End time is empty or wrong format.</li>");
            }

        if (startDateTime != null && endDateTime != null && startDateTime.after(endDateTime))
            errorList.add("<li>Start time is later than End time.</li>");
        if (!ccListTextBox.getText().isEmpty())
            for (String ccEmail : getCcList())
                if (emailRegExp.exec(ccEmail.trim()) == null)
                    errorList.add("<li>Email " + SafeHtmlUtils.htmlEscape(ccEmail) + " has wrong format. Separate emails with ';'</li>");
        if (descriptionTextArea.getText().isEmpty())
            errorList.add("<li>Description can't be empty.</li>");

        if (!errorList.isEmpty())
        {
            StringBuilder errorHtmlStr = new StringBuilder();
            errorHtmlStr.append("<ul>");
            for (String errorStr : errorList)
            {
                errorHtmlStr.append(errorStr);
            }
            errorHtmlStr.append("</ul>");
            errorHTML.setHTML(errorHtmlStr.toString());
        }

        return errorList.isEmpty();
    }

    private Set<String> getCcList()
    {
        return new HashSet<String>(Lists.newArrayList(Splitter.on(";").omitEmptyStrings().trimResults().split(ccListTextBox.getText())));
    }

    private String getStartDateTime()
    {
        // Sent as text in the displayed format, not as a Date; the item text equals the value
        // because addItem was called with text only.
        return startDateBox.getTextBox().getText() + " " + startTimeBox.getSelectedItemText();
    }

    private String getEndDateTime()
    {
        return endDateBox.getTextBox().getText() + " " + endTimeBox.getSelectedItemText();
    }

    private boolean allDayCheckBox()
    {
        // Treats a null checkbox value as not checked.
        return allDayCheckBox.getValue() != null && allDayCheckBox.getValue();
    }

    /**
     * Gives each child widget a debug id made from the dialog's base id plus a fixed suffix.
     */
    @Override
    protected void onEnsureDebugId(String baseID)
    {
        super.onEnsureDebugId(baseID);
        subjectTextBox.ensureDebugId(baseID + ".subjectTextBox");
        locationTextBox.ensureDebugId(baseID + ".locationTextBox");
        startDateBox.ensureDebugId(baseID + ".startDateBox");
        endDateBox.ensureDebugId(baseID + ".endDateBox");
        startTimeBox.ensureDebugId(baseID + ".startTimeBox");
        endTimeBox.ensureDebugId(baseID + ".endTimeBox");
        toListLabel.ensureDebugId(baseID + ".toListLabel");
        ccListTextBox.ensureDebugId(baseID + ".ccListTextBox");
        descriptionTextArea.ensureDebugId(baseID + ".descriptionTextArea");
        allDayCheckBox.ensureDebugId(baseID + ".allDayCheckBox");
        closeButton.ensureDebugId(baseID + ".closeButton");
        sendButton.ensureDebugId(baseID + ".sendButton");
    }


    @UiHandler("allDayCheckBox")
    void onAllDayCheckBoxClick(ClickEvent event)
    {
        // All-day events have no end, so the end date, its picker icon and end time are disabled
        // while the box is checked.
        if (allDayCheckBox())
        {
            endDateBox.setEnabled(false);
            endDateImage.setEnabled(false);
            endTimeBox.setEnabled(false);
        }
        else
        {
            endDateBox.setEnabled(true);
            endDateImage.setEnabled(true);
            endTimeBox.setEnabled(true);
        }
    }

    @UiHandler("startDateImage")
    void onStartDateImageClick(ClickEvent event)
    {
        startDateBox.showDatePicker();
    }

    @UiHandler("endDateImage")
    void onEndDateImageClick(ClickEvent event)
    {
        endDateBox.showDatePicker();
    }

    @UiHandler("closeButton")
    void onCloseButtonClick(ClickEvent event)
    {
        hide();
    }

    @UiHandler("sendButton")
    void onSendButtonClick(ClickEvent event)
    {
        if (validate())
        {
            // Disabling Send while the request is pending prevents a second submission; it is
            // re-enabled only on failure.
            sendButton.setEnabled(false);
            api.sendICal(context.getModel().getReviewId(),
                    creatorId,
                    subjectTextBox.getText(),
                    locationTextBox.getText(),
                    getStartDateTime(),
                    getEndDateTime(),
                    allDayCheckBox(),
                    userIds,
                    getCcList(),
                    descriptionTextArea.getText(),
                    context.refreshAfter(new AsyncCallback<Void>()
                    {
                        @Override
                        public void onFailure(Throwable caught)
                        {
                            PopupErrorHandler.popupError("iCal Everyone error", "Unexpected error while sending iCal event", caught);
                            sendButton.setEnabled(true);
                        }

                        @Override
                        public void onSuccess(Void result)
                        {
                            hide();
                        }
                    }));
        }
    }

}
