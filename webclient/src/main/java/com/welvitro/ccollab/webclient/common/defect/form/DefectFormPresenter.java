/*
 * Connects a defect form view to an optional defect and its custom fields, and keeps one "why not
 * valid" message that the callback hears about whenever it changes. bind adds the description row
 * and one view per custom field, and hooks change handlers that show each field's error and
 * recompute validity. For an existing defect, bind also registers model listeners so that text and
 * custom field changes flow into the view. unbind reverses bind. getCustomFieldsForApi reads the
 * current view values into API beans keyed by field title.
 */
package com.welvitro.ccollab.webclient.common.defect.form;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefectFormPresenter {

    public interface IDefectFormPresenterFactory {
        DefectFormPresenter create(IDefectFormView view, List<? extends ICustomField> customFields,
                CustomFieldLayout layout, IDefectFormCallback callback);
    }

    /**
     * Receives null when the form turns valid and a message when it becomes invalid or the reason
     * changes.
     */
    public interface IDefectFormCallback {
        void whyNotValidChanged(String whyNotValid);
    }

    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IHtmlLinkifier linkifier;
    private final IDefectFormView view;
    private final List<? extends ICustomField> customFields;
    /**
     * Filled by bind and emptied by unbind; getCustomFieldsForApi, calculateWhyNotValid and
     * customFieldListener look up every field here, so they rely on bind having run.
     */
    private final Map<ICustomField, ICustomFieldView> customFieldViews;
    private final IDefectFormCallback callback;
    private final CustomFieldLayout layout;

    /**
     * Null means valid or not yet computed, so the first invalid result always differs from it and
     * reaches the callback.
     */
    private String whyNotValid = null;
    /**
     * Null stands for a new defect with no stored values; it decides whether bind validates at
     * once or attaches model listeners.
     */
    private IDefect defect = null;

    @SuppressWarnings("unchecked")
    @Inject
    public DefectFormPresenter(IUnversionedClientSystemGlobals systemGlobals, IHtmlLinkifier linkifier,
            @Assisted IDefectFormView view, @Assisted List<? extends ICustomField> customFields,
            @Assisted IDefectFormCallback callback, @Assisted CustomFieldLayout layout) {
        this.systemGlobals = systemGlobals;
        this.linkifier = linkifier;
        this.view = view;
        this.customFields = customFields;
        this.customFieldViews = Maps.newHashMapWithExpectedSize(customFields.size());
        this.callback = callback;
        this.layout = layout;
    }

    public void bind(IDefect defect, IAsyncContext linkifyContext) {
        this.defect = defect;
        // The presenter is set before any view call, because DefectFormViewImpl.setText calls back
        // into the presenter without a null check.
        view.setPresenter(this);
        view.addSummaryFields(layout);
        for (final ICustomField customField : customFields) {
            final ICustomFieldView customFieldView = view.addCustomField(customField, layout, this.linkifier,
                    linkifyContext);
            // The handler ignores its event and reads the view directly, which is why it can be
            // invoked with null further down.
            ValueChangeHandler<Set<String>> changeHandler = new ValueChangeHandler<Set<String>>() {
                @Override
                public void onValueChange(ValueChangeEvent<Set<String>> event) {
                    Set<String> value = customFieldView.getValue();
                    // The same arguments are used in calculateWhyNotValid, so the inline field
                    // error and the overall message agree.
                    String errorMessage = customField.getErrorMessage(value, false, true);
                    customFieldView.getErrorWidget().setError(errorMessage);
                    updateWhyNotValid();
                }
            };
            customFieldView.addValueChangeHandler(changeHandler);
            // A new defect has no stored values, so validate the initial field state right away
            if (null == defect) {
                changeHandler.onValueChange(null);
            }

            this.customFieldViews.put(customField, customFieldView);
        }

        // Listeners are attached before the adapter init calls, and they are attached only for an
        // existing defect.
        if (defect != null) {
            defect.addDefectListener(defectListener);
            DefectAdapter.init(defect, defectListener);
            CustomFieldAdapter.addListener(defect, customFields, customFieldListener);
            CustomFieldAdapter.init(defect, customFields, customFieldListener);
        }
    }

    /**
     * view.reset runs while the presenter is still set, because reset calls setText, which in
     * DefectFormViewImpl calls the presenter without a null check; setPresenter(null) has to come
     * afterwards.
     */
    public void unbind() {
        if (defect != null) {
            defect.removeDefectListener(defectListener);
            CustomFieldAdapter.removeListener(defect, customFields, customFieldListener);
        }
        view.reset();
        view.setPresenter(null);
        customFieldViews.clear();
    }

    public SafeHtml getText() {
        return view.getText();
    }

    String getDefectLabel() {
        return systemGlobals.getDefectLabelSingularCapitalized();
    }

    /**
     * Output order follows customFields; each value is a new list copied from the view's set, e.g.
     * a field titled "Severity" holding {"Major"} becomes key "Severity", value ["Major"].
     */
    public ArrayList<CustomField> getCustomFieldsForApi() {
        ArrayList<CustomField> customFieldBeans = Lists.newArrayListWithExpectedSize(customFields.size());
        for (ICustomField customField : customFields) {
            CustomField customFieldBean = new CustomField();
            customFieldBean.setKey(customField.getTitle());
            ICustomFieldView customFieldView = customFieldViews.get(customField);
            Set<String> value = customFieldView.getValue();
            customFieldBean.setValue(Lists.newArrayList(value));
            customFieldBeans.add(customFieldBean);
        }
        return customFieldBeans;
    }

    /**
     * Model text is run through SimpleHtmlSanitizer before display; DefectFormViewImpl.setText
     * already triggers a validity update, so the second call here finds no change and the callback
     * does not fire twice.
     */
    private final IDefectListener defectListener = new DefectAdapter() {
        @Override public void textChanged(IDefect defect, String newText) {
            view.setText(SimpleHtmlSanitizer.sanitizeHtml(newText));
            updateWhyNotValid();
        }
    };

    /**
     * Pushes a changed stored value into the matching field view.
     */
    private final ICustomFieldListener customFieldListener = new CustomFieldAdapter() {
        @Override
        public void customFieldChanged(ICustomFieldTarget target, ICustomField customField,
                HashSet<String> newValue) {
            ICustomFieldView customFieldView = customFieldViews.get(customField);
            customFieldView.setValue(newValue, true);
        }
    };

    public String getWhyNotValid() {
        return whyNotValid;
    }

    /**
     * The first failure wins: the text check comes before the fields, and the fields are checked
     * in list order. Empty text plus an invalid field gives "Defect text must be given."; with
     * text present, a field "Severity" whose error is "required" gives "Severity invalid:
     * required".
     */
    private String calculateWhyNotValid() {
        if (ExtendedSafeHtmlUtils.isNullOrEmpty(view.getText())) {
            return "Defect text must be given.";
        }
        for (ICustomField customField : customFields) {
            ICustomFieldView customFieldView = customFieldViews.get(customField);
            String errorMessage = customField.getErrorMessage(customFieldView.getValue(), false, true);
            if (!Strings.isNullOrEmpty(errorMessage)) {
                return customField.getTitle() + " invalid: " + errorMessage;
            }
        }
        return null;
    }

    /**
     * Objects.equal treats two nulls as equal, so the callback fires only on a real change,
     * including the change from a message back to null.
     */
    void updateWhyNotValid() {
        String oldWhyNotValid = whyNotValid;
        whyNotValid = calculateWhyNotValid();
        if (!Objects.equal(oldWhyNotValid, whyNotValid)) {
            callback.whyNotValidChanged(whyNotValid);
        }
    }
}
