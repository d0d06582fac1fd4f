/*
 * Drives the form for adding comments and defects to a conversation provider and sends the user's
 * actions to the server API. bind stores the refresh context, creates and binds a
 * DefectFormPresenter for the defect fields, and then listens to the provider so the view's
 * blocking messages follow model changes; unbind undoes this. Every API call passes a callback
 * from context.refreshAfter. After a comment is sent, processEmailInvites scans its text for
 * addresses and builds a confirmation prompt and, where access allows, a mailto link inviting
 * those people. Subclasses supply the conversation, location and place.
 */
package com.welvitro.ccollab.webclient.common.convo.convoform;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.place.shared.Place;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedContributor;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedConversationProvider;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.MailtoURLBuilder;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormPresenter;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.util.ProseJoiner;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Presenter for creating new comments and defects.
 */
public abstract class AbstractConvoFormPresenter {
    private static final Logger LOG = Logger.getLogger(AbstractConvoFormPresenter.class.getName());

    protected final IConvoFormView view;
    protected final IUnversionedClientSystemGlobals systemGlobals;
    protected final IUnversionedClientApiAsync api;
    protected final IErrorHandler errorHandler;
    private final AppPlaceHistoryMapper placeHistoryMapper;
    private final DefectFormPresenter.IDefectFormPresenterFactory defectFormPresenterFactory;

    /**
     * Compiled on first use and reused across calls, which is why its lastIndex is reset after
     * each scan.
     */
    private RegExp emailRegex;
    private IModelRefreshContext<? extends IUnversionedConversationProvider> context;
    private DefectFormPresenter defectFormPresenter;

    /**
     * Keeps the view's comment and defect blockers current when the provider reports a change.
     */
    private final IConversationProviderListener convoProviderListener = new ConversationProviderAdapter() {

        @Override
        public void whyNotAllowedToCreateCommentChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateComment) {
            view.setWhyNotAllowedToCreateComment(whyNotAllowedToCreateComment);
        }

        @Override
        public void whyNotAllowedToCreateDefectChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateDefect) {
            // The new reason is not used directly; updateAddDefectButton reads the model again and
            // merges it with the defect form's validity.
            updateAddDefectButton();
        }
    };

    protected AbstractConvoFormPresenter(IConvoFormView view,
                                         DefectFormPresenter.IDefectFormPresenterFactory defectFormPresenterFactory,
                                         IUnversionedClientSystemGlobals systemGlobals,
                                         IUnversionedClientApiAsync api,
                                         IErrorHandler errorHandler,
                                         AppPlaceHistoryMapper placeHistoryMapper) {
        this.view = view;
        this.systemGlobals = systemGlobals;
        this.api = api;
        this.errorHandler = errorHandler;
        this.placeHistoryMapper = placeHistoryMapper;
        this.defectFormPresenterFactory = defectFormPresenterFactory;
    }

    protected void bind(IModelRefreshContext<? extends IUnversionedConversationProvider> context) {
        this.context = context;
        IConversationProvider convoProvider =  (IConversationProvider) context.getModel();

        view.setPresenter(this);
        // The form presenter must exist before the provider listener is added, because that
        // listener's defect callback reads defectFormPresenter.getWhyNotValid.
        defectFormPresenter = defectFormPresenterFactory.create(
                view.getDefectForm(),
                convoProvider.getDefectCustomFields(),
                isFileConvo() ? CustomFieldLayout.VERTICAL : CustomFieldLayout.HORIZONTAL,
                new DefectFormPresenter.IDefectFormCallback() {
                    @Override
                    public void whyNotValidChanged(String whyNotValid) {
                        updateAddDefectButton();
                    }
                });
        defectFormPresenter.bind(null, context);

        convoProvider.addConversationProviderListener(convoProviderListener);
        // init runs after registration with the same listener instance that unbind later removes.
        ConversationProviderAdapter.init(convoProvider, convoProviderListener);
    }

    /**
     * Rebinds the existing defect form presenter to the stored context, so bind must have run and
     * unbind must not have.
     */
    public void rebind()
    {
        defectFormPresenter.unbind();
        defectFormPresenter.bind(null, context);
    }

    protected void unbind() {
        // The listener is removed while the context is still set; the context and form presenter
        // are cleared last, so later calls have neither to use.
        context.getModel().removeConversationProviderListener(convoProviderListener);

        defectFormPresenter.unbind();
        defectFormPresenter = null;
        view.setPresenter(null);
        context = null;
    }

    protected IModelRefreshContext<? extends IConversationProvider> getContext() {
        return context;
    }

    /**
     * Returns the conversation that is being added to.  Returns null if one is not associated with this view right now.
     */
    protected abstract IConversation getConversation();

    /**
     * Null when the subclass has no conversation yet; the value is passed unchanged to the accept,
     * comment and defect calls.
     */
    private Integer getConversationId() {
        return getConversation() != null ? getConversation().getConversationId() : null;
    }

    /**
     * Calculates the reason why defects are not allowed to be created.
     *
     * @return the reason (if any) why defects cannot be created.
     */
    String whyNotAllowedToCreateDefect(String whyNotValid) {
        // see if the model has a reason.
        String whyNotAllowedToCreateDefect = context.getModel().getWhyNotAllowedToCreateDefect();

        // if it doesn't, then use the passed in one from the defect form.
        return !Strings.isNullOrEmpty(whyNotAllowedToCreateDefect) ? whyNotAllowedToCreateDefect : whyNotValid;
    }

    private void updateAddDefectButton(String whyNotValid) {
        view.setWhyNotAllowedToCreateDefect(whyNotAllowedToCreateDefect(whyNotValid));
    }

    /**
     * Takes the defect form's current reason, then lets whyNotAllowedToCreateDefect prefer the
     * model's reason when that is non-empty. For example, model "" with form "Text is required"
     * shows "Text is required", while model "Review is closed" hides the form's reason.
     */
    void updateAddDefectButton() {
        String whyNotValid = defectFormPresenter.getWhyNotValid();
        updateAddDefectButton(whyNotValid);
    }

    /**
     * @return "Bug" or whatever word the admin has set
     */
    String getDefectLabel() {
        return systemGlobals.getDefectLabelSingularCapitalized();
    }

    // methods that influence other models
    public void accept() {
        // Each server call follows this pattern: its callback is built by context.refreshAfter
        // around the default error handler.
        api.acceptAt(getLocation(), getConversationId(), context.refreshAfter(errorHandler.defaultError()));
    }

    void addComment(String commentText) {
        api.createCommentAt(getLocation(), commentText, getConversationId(), context.refreshAfter(errorHandler.defaultError()));
        // The invite scan starts right after the create request is sent, without waiting for its
        // result, and uses the text as typed.
        processEmailInvites(commentText);
    }

    void editComment(String commentText, Integer commentId) {
        api.editComment(commentId, commentText, context.refreshAfter(errorHandler.defaultError()));
    }

    void deleteComment(int commentId) {
        api.deleteComment(commentId, context.refreshAfter(errorHandler.defaultError()));
    }

    protected void processEmailInvites(String commentText) {
        // Skipped when the feature is disabled on the client or in the system settings, and during
        // the planning phase.
        if (WebClientUtils.isDisabled("emailInvite") || !systemGlobals.isEmailInviteEnabled()) {
            return;
        }

        if (context.getModel().getPhase() == Phase.PLANNING) {
            return;
        }

        // Find email addresses in the comment.
        if (emailRegex == null) {
            // The g flag makes exec step through the text one match at a time, and the i flag lets
            // the upper-case classes match lower-case letters. An address needs a final domain
            // label of two to four letters.
            emailRegex = RegExp.compile("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}\\b", "gmi");
        }

        Set<String> emails = Sets.newLinkedHashSet();

        for (MatchResult match; (match = emailRegex.exec(commentText)) != null; ) {
            emails.add(match.getGroup(0));
        }

        // Reset after the loop so the next search starts from the beginning.
        emailRegex.setLastIndex(0);

        if (!emails.isEmpty() && LOG.isLoggable(Level.INFO)) {
            LOG.info("Found email address(es) " + emails + " in comment text");
        }

        //Remove self email, if it appears in commentText - there's no point in sending yourself a mail
        if (emails.remove(systemGlobals.getSelf().getEmail())) {
            LOG.info("Removed self email from list - no point in inviting yourself");
        }

        // Nothing is shown when the text held no address, or only the user's own exactly as
        // stored.
        if (emails.isEmpty()) {
            return;
        }

        // Strike out any existing contributor email addresses since they are already invited.
        Set<String> existingContributorEmails = Sets.newLinkedHashSetWithExpectedSize(emails.size());

        // Contributor addresses are compared exactly; matches move to existingContributorEmails so
        // the prompt can say why they were skipped.
        for (IContributor contributor : context.getModel().getContributors()) {
            String email = ((IUnversionedContributor) contributor).getEmail();

            if (email != null && emails.contains(email)) {
                existingContributorEmails.add(email);
            }
        }

        emails.removeAll(existingContributorEmails);

        if (LOG.isLoggable(Level.INFO) && !existingContributorEmails.isEmpty()) {
            LOG.info("Emails " + existingContributorEmails + " are from existing contributors");
        }

        // Strike out any addresses not matching the admin-specified pattern.
        Set<String> adminForbiddenEmails = Sets.newLinkedHashSetWithExpectedSize(emails.size());
        // Compiled on every call from the current system setting, case-insensitively; test
        // succeeds if the pattern matches anywhere in the address unless the pattern itself is
        // anchored.
        RegExp adminEmailInviteRegex = RegExp.compile(systemGlobals.getEmailInviteRegex(), "i");

        for (String email : emails) {
            if (!adminEmailInviteRegex.test(email)) {
                adminForbiddenEmails.add(email);
            }
        }

        // Each address found is now in exactly one of emails, existingContributorEmails or
        // adminForbiddenEmails, so at least one prompt paragraph below is written.
        emails.removeAll(adminForbiddenEmails);

        if (LOG.isLoggable(Level.INFO) && !adminForbiddenEmails.isEmpty()) {
            LOG.info("Emails " + adminForbiddenEmails + " forbidden by admin-specified pattern");
        }

        ReviewAccess reviewAccess = context.getModel().getReviewAccess();

        MailtoURLBuilder mailto;

        // If the review requires participant access, then we can't prompt the user to email people to let them see the comment (since they can't access it).  So say that.
        if (!emails.isEmpty() && !reviewAccess.requiresParticipantAccess()) {
            // The mailto lists the remaining addresses, puts the review id in the subject, and
            // puts the comment text and a URL for this subclass's place in the body.
            mailto = new MailtoURLBuilder(Lists.newArrayList(emails));
            int reviewId = context.getModel().getReviewId();
            mailto.setSubject("Review " + reviewId);
            StringBuilder body = new StringBuilder();
            body.append("I just mentioned you in a comment in Review ").append(reviewId).append(": '").append(commentText).append("'.\n");
            body.append("\n");
            body.append("Go to ").append(WebClientUtils.getPlaceUrl(placeHistoryMapper, getPlace())).append(" to see for yourself.");
            mailto.setBody(body.toString());
        } else {
            mailto = null;
        }

        // Put up a confirmation prompt if anything is left.
        StringBuilder prompt = new StringBuilder();

        if (!existingContributorEmails.isEmpty()) {
            // The wording follows the count: one address gives "Email ... does", two or more give
            // "Emails ... do".
            prompt.append(existingContributorEmails.size() > 1 ? "Emails" : "Email");
            prompt.append(' ');
            ProseJoiner.AND.appendTo(prompt, existingContributorEmails);
            prompt.append(' ').append(existingContributorEmails.size() > 1 ? "do" : "does");
            prompt.append(" not need to be re-invited to this Review because they have already participated.");
            prompt.append("\n\n");
        }

        if (!adminForbiddenEmails.isEmpty()) {
            prompt.append("Unfortunately ");
            ProseJoiner.AND.appendTo(prompt, adminForbiddenEmails);
            prompt.append(" cannot be invited to this Review because ").append(adminForbiddenEmails.size() > 1 ? "they do" : "it does").append(" not match the pattern supplied by your administrator");
            prompt.append(" (").append(systemGlobals.getEmailInviteRegex()).append(").");
            prompt.append("\n\n");
        }

        if (!emails.isEmpty()) {
            // Same access check as for the mailto, so when only participants may open the review,
            // the user is advised to add participants and the mailto stays null.
            if (context.getModel().getReviewAccess().requiresParticipantAccess()) {
                prompt.append("We would like to invite ");
                ProseJoiner.AND.appendTo(prompt, emails);
                prompt.append(" to this Review but only participants are allowed to access it.  Instead add them as ").append(emails.size() > 1 ? "participants" : "a participant").append(" if you would like them to contribute to this Review.");
            } else {
                prompt.append("Would you like to invite ");
                ProseJoiner.AND.appendTo(prompt, emails);
                prompt.append(" to this Review?");

                // Group access does not block the invite; it only adds a note naming the
                // configured group label.
                if (reviewAccess.requiresGroupAccess()) {
                    prompt.append("  Note: Only invited users who are members of the ").append(systemGlobals.getGroupLabelSingular()).append(" will be able to access the Review.");
                }
            }
            prompt.append("\n\n");
        }

        // The view gets the prompt text and the mailto URI, or null when no invite link applies.
        view.emailInvitePrompt(prompt.toString(), mailto == null ? null : mailto.toSafeUri());
    }

    void addDefect() {
        // get values from the defect form
        SafeHtml defectText = view.getDefectForm().getText();
        // The text comes from the form widget, and the custom field values come from the form
        // presenter in the shape the API takes.
        ArrayList<CustomField> customFields = defectFormPresenter.getCustomFieldsForApi();

        api.createDefectAt(getLocation(), defectText.asString(), customFields, getConversationId(), context.refreshAfter(errorHandler.defaultError()));
    }

    protected abstract Location getLocation();

    protected abstract Place getPlace();

    boolean isFileConvo() {
        // Decides the vertical or horizontal custom field layout chosen in bind.
        return context.getModel() instanceof IReviewFile;
    }
}
