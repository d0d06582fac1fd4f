/*
 * Field activity for the review deadline, built on the shared FieldActivity edit cycle with Date
 * values. start hides the field when deadlines are disabled in the system globals. Otherwise it
 * shows the field and listens to the review's general info: deadline changes call
 * modelValueChanged in the base class, and deadline text changes re-linkify the label. save sends
 * the new date through the client API, getModelValue strips the time of day, and render returns
 * the model's deadline text instead of formatting the date locally.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DefaultDateTimeFormatInfo;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;

import java.util.Date;

public class DeadlineFieldActivity extends FieldActivity<Date> {

    private static DateTimeFormat DATE_FORMAT;

    static {
        // GWT.isClient separates compiled browser code from JVM execution. Outside the client, a
        // fixed date-only pattern with default format info is used, and the anonymous subclass
        // reaches DateTimeFormat's protected constructor.
        if (GWT.isClient()) {
            DATE_FORMAT = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT);
        } else {
            // Outside the client, use a fixed date-only pattern
            String pattern = "yyyy-MM-dd";
            DefaultDateTimeFormatInfo info = new DefaultDateTimeFormatInfo();
            DATE_FORMAT = new DateTimeFormat(pattern, info) {};
        }
    }

    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IFieldView<? extends HasValue<Date>> view;

    public DeadlineFieldActivity(IFieldView<? extends HasValue<Date>> view, ITimerFactory timerFactory, IUnversionedClientSystemGlobals systemGlobals,
                                 IUnversionedClientApiAsync api, IErrorHandler errorHandler, IHtmlLinkifier linkifier) {
        super(view, timerFactory, api, errorHandler, linkifier);
        this.systemGlobals = systemGlobals;
        this.view = view;
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        super.start(eventBus, context);

        // Returns before registering the listener, so a disabled deadline stays hidden and does
        // not react to model changes.
        if (!systemGlobals.isDeadlineEnabled()) {
            view.setVisible(false);
            return;
        }

        view.setVisible(true);
        IReviewGeneralInfo model = context.getModel().getGeneralInfo();
        model.addReviewGeneralInfoListener(listener);
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        super.onStop(context);

        context.getModel().getGeneralInfo().removeReviewGeneralInfoListener(listener);
    }

    /**
     * The field initializer runs during construction, so the listener exists before start
     * registers it and onStop removes it.
     */
    private final IReviewGeneralInfoListener listener = new ReviewGeneralInfoAdapter() {
        @Override
        public void deadlineChanged(IReviewGeneralInfo source, Date deadline) {
            modelValueChanged();
        }

        @Override
        public void deadlineTextChanged(IReviewGeneralInfo source, String deadlineText) {
            // The deadline text is rendered into the label through the linkifier, with a
            // TextContainerCleaner built from the same string; the input value is not touched.
            linkifier.setUserText(view.getLabel(), context, deadlineText, new TextContainerCleaner(deadlineText));
        }
    };

    @Override
    protected void save(Date value, AsyncCallback<Void> callback) {
        // The review id comes from the current model, so save needs the activity to have been
        // started.
        api.setReviewDeadLine(context.getModel().getReviewId(), value, callback);
    }

    @Override
    protected Date getModelValue() {
        Date deadline = context.getModel().getGeneralInfo().getDeadline();
        //Remove time from date for deadline, the dates are only displayed as dates
        if (null != deadline) {
            // Formatting to the date-only pattern and parsing back drops the time of day. For
            // example, a deadline at 15:30 becomes 00:00 of the same day, so two deadlines on the
            // same day yield equal Dates.
            deadline = DATE_FORMAT.parse(DATE_FORMAT.format(deadline));
        }
        return deadline;
    }

    @Override
    protected String getWhyNotValid(Date value) {
        // A null date, such as from a cleared input, is rejected with this message; any non-null
        // date is valid.
        return value == null ? "Deadline is required" : null;
    }

    @Override
    protected String render(Date value) {
        // The value argument is ignored: the label always shows the model's deadline text, which
        // may differ from a locally formatted date.
        return context.getModel().getGeneralInfo().getDeadlineText();
    }
}
