/*
 * Base controller that rebuilds its forms for each request and collects HTML-encoded errors,
 * warnings and messages for display. `formsRegenerate` clears the form list and calls the
 * subclass's `doInit`, which re-adds forms via `addForm`. It then optionally fills each form from
 * the current request. Feedback goes into insertion-ordered sets, so repeated text is shown once,
 * in the order it was first added. Subclasses can copy all three sets into another container with
 * `forwardErrorsAndMessages`.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormResult;
import com.welvitro.util.commons.ArrayUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Abstract Controller centered around the rendering of a set of Forms and the collection of related error messages.
 */
public abstract class FormContainer extends HasPageState {
    /**
     * Called in the stage prior to calling {@link #doPageLoad(boolean)}.
     */
    public void doInit() throws CollabException {
    }

    /**
     * Do load tasks for page rendering.
     *
     * @return a controller whose contents should be used for output, or null.
     */
    public Controller doPageLoad(boolean formFillSuccessful) {
        return null;
    }

    private Set<String> errors = new LinkedHashSet<String>();
    private Set<String> warnings = new LinkedHashSet<String>();
    private Set<String> messages = new LinkedHashSet<String>();
    private ArrayList<Form> forms = new ArrayList<Form>();
    protected Engine engine = null;

    // Error management methods follow
    public final void appendError(String encodedMessage) {
        // The "Error: " prefix is part of the stored text, so the same message appended twice is
        // kept once. The argument must already be HTML-encoded.
        errors.add("Error: " + encodedMessage);
    }

    public final void appendError(CollabException e) {
        // This overload encodes the exception message itself, which makes it the one to use for
        // text not produced by this code.
        appendError(ESAPI.encoder().encodeForHTML(e.getMessage()));
    }

    public final void appendWarning(String encodedMessage) {
        // Warnings get a "Warning: " prefix; plain messages are stored as given, with no prefix.
        warnings.add("Warning: " + encodedMessage);
    }

    public final void appendMessage(String encodedMessage) {
        messages.add(encodedMessage);
    }

    public final boolean haveErrors() {
        // Goes through the getter rather than the field, so a subclass overriding
        // `getEncodedErrors` also changes what `haveErrors` reports.
        return !getEncodedErrors().isEmpty();
    }

    public final boolean haveWarnings() {
        return !getEncodedWarnings().isEmpty();
    }

    public final boolean haveMessages() {
        return !getEncodedMessages().isEmpty();
    }

    /**
     * Note: this is assured not to be null, but may be empty.
     */
    public Set<String> getEncodedErrors() {
        return errors;
    }

    /**
     * Note: this is assured not to be null, but may be empty.
     */
    public Set<String> getEncodedWarnings() {
        return warnings;
    }

    /**
     * Note: this is assured not to be null, but may be empty.
     */
    public Set<String> getEncodedMessages() {
        return messages;
    }

    protected void forwardErrorsAndMessages(FormContainer formContainer) {
        // Copies into the target's sets and leaves this container's sets intact; entries already
        // in the target are not duplicated.
        formContainer.errors.addAll(this.errors);
        formContainer.warnings.addAll(this.warnings);
        formContainer.messages.addAll(this.messages);
    }

    public List<Form> getForms() {
        return forms;
    }

    public boolean wasFormSubmitted() {
        for (Form form : getForms())
            if (form.wasSubmitted()) return true;
        return false;
    }

    public final void addForm(Form form) {
        forms.add(form);
    }


    /**
     * Low level method; forms re-generate themselves into internal memory structures and apply user input so that
     * pending validation errors can be caught.
     *
     * This method is called internally by higher level reponse methods and probably has no reason to be called by
     * normal programs.
     *
     * @param applyUserInput whether or not to try to apply the stored user input to the newly regenerated forms
     * @return whether initialization and all form fills succeeded
     */
    public final boolean formsRegenerate(boolean applyUserInput) {
        // The list is cleared first because `doInit` is expected to add the forms again. If
        // `doInit` throws, its message becomes an error and false is returned with whatever forms
        // were added before the failure.
        forms.clear();
        try {
            doInit();
        }
        catch (CollabException e) {
            appendError(e);
            return false;
        }

        boolean fillFormSuccessful = true;
        for (Form form : getForms()) {
            if (applyUserInput)
                fillFormSuccessful = fillForm(form) && fillFormSuccessful;
        }

        return fillFormSuccessful;
    }

    public final boolean formsRegenerate() {
        return formsRegenerate(false);
    }

    protected final boolean fillForm(Form form) {
        // Reads input from the page state's request, so the request must be set before forms are
        // filled.
        return form.loadInputData(this, getRequest());
    }

    protected void encodeFormErrors(IFormResult result) {
        String[] messages = result.getErrors();
        // Null or empty arrays add nothing. Each form result string is HTML-encoded before being
        // stored, unlike text passed straight to `appendError`.
        if (!ArrayUtils.isEmpty(messages)) {
            for (int i = 0; i < messages.length; i++) {
                String message = messages[i];
                appendError(ESAPI.encoder().encodeForHTML(message));
            }
        }
    }

    protected void encodeFormWarnings(IFormResult result) {
        String[] messages = result.getWarnings();
        if (!ArrayUtils.isEmpty(messages)) {
            for (int i = 0; i < messages.length; i++) {
                String message = messages[i];
                appendWarning(ESAPI.encoder().encodeForHTML(message));
            }
        }
    }

    protected void encodeFormMessages(IFormResult result) {
        String[] messages = result.getMessages();
        if (!ArrayUtils.isEmpty(messages)) {
            for (int i = 0; i < messages.length; i++) {
                String message = messages[i];
                appendMessage(ESAPI.encoder().encodeForHTML(message));
            }
        }
    }

    protected void processErrors(List<String> errors, String successMessage) {
        // Each error string is appended as given, so it must already be encoded. The success
        // message is added only when the list is null or empty.
        if (CollectionUtils.isNotEmpty(errors))
            for (String err : errors)
                appendError(err);
        else if (StringUtils.isNotEmpty(successMessage))
            appendMessage(successMessage);
    }

    protected void processErrors(List<String> errors) {
        processErrors(errors, null);
    }

    protected void processError(String error, String message) {
        // An error takes precedence: the message is shown only when the error is null or empty.
        if (StringUtils.isNotEmpty(error))
            appendError(error);
        else if (StringUtils.isNotEmpty(message))
            appendMessage(message);
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public Engine getEngine() {
        return engine;
    }

    //Useful interface for common html renderer
    public Review getReview() {
        return null;
    }
}
