/*
 * Presents one conversation's comments in an IConvoLogView, grouping consecutive comments into
 * partitions, and keeps the view in step with the model. start takes the conversation from the
 * refresh context and registers listeners on the conversation and on its provider. New comments
 * arrive through commentsAdded; each goes through addComment, which may open a partition, and then
 * through linkification. Every added comment gets the shared commentListener, whose callbacks
 * update that comment in the view by id and hide the update indicator. lastComment and
 * numCommentsSinceLastPartition carry partition state between addComment calls, and
 * cleanCommentsData resets them together with the view. User actions call the async API with a
 * callback from context.refreshAfter, and onStop removes the listeners, clears the view and
 * detaches the presenter.
 */
package com.welvitro.ccollab.webclient.common.convo.convolog;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CommentAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.LocationConverter;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.CommentContainerCleaner;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;

import java.util.ArrayList;

public class ConvoLogActivity extends AbstractSubActivity<IModelRefreshContext<IConversation>>
{
    /**
     * In milliseconds: 2 * 60 * 1000 = 120000.
     */
    private static final int TWO_MINUTES = 2 * 60 * 1000;

    private static final int PARTITION_TIME_THRESHOLD_MILLIS = TWO_MINUTES;
    /**
     * addComment compares with ">", so a partition is split only once it already holds 11
     * comments, and the 12th comment opens a new one.
     */
    private static final int PARTITION_NUM_COMMENTS_THRESHOLD = 10;

    private final IConvoLogView view;
    private final IUnversionedClientApiAsync api;
    private final IErrorHandler errorHandler;
    private final IHtmlLinkifier linkifier;
    private final IUnversionedClientSystemGlobals systemGlobals;

    /**
     * Recomputes the mark-read reason whenever the provider's reason changes.
     */
    private final IConversationProviderListener convoProviderListener = new ConversationProviderAdapter() {
        @Override
        public void whyNotAllowedToMarkReadChanged(IConversationProvider conversationProvider,
                                                   String whyNotAllowedToMarkRead) {
            updateMarkRead();
        }
    };

    /**
     * One instance is registered on every comment, so each callback identifies its target only
     * through comment.getId().
     */
    private final ICommentListener commentListener = new CommentAdapter() {

		@Override
        public void markedRead(IComment comment) {
            int commentId = comment.getId();
            view.markedRead(commentId);

            updateFinished();
        }

        @Override
        public void publishStateChanged(IComment comment, PublishState publishState) {
            // Only a change to REDACTED reaches the view; every other publish state is ignored.
            if (PublishState.REDACTED.equals(publishState)) {
                int commentId = comment.getId();
                view.redacted(commentId);

                updateFinished();
            }
        }

        @Override
        public void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact) {
            int commentId = comment.getId();
            // A null or empty reason means redaction is allowed.
            boolean isRedactable = Strings.isNullOrEmpty(whyNotAllowedToRedact);

            view.setRedactable(commentId, isRedactable);

            updateFinished();
        }

		@Override
		public void editabilityChanged(IComment comment, boolean isEditable ) {
            view.setEditable(comment.getId(), isEditable);
            updateFinished();
		}

		@Override
		public void textChanged(IComment comment, String newText ) {
            view.setTextEdited(comment.getId(), newText);
            updateFinished();
		}

        @Override
        public void commentDeleted(IComment comment) {
            view.commentDeleted(comment.getId());
            updateFinished();
        }
	};

    private final IConversationListener convoListener = new ConversationAdapter() {

		@Override
		public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
            // Computed once before the loop, so the whole batch is handled the same way: into an
            // empty log every comment is added directly, otherwise each addition runs inside
            // view.preserveScroll.
            boolean isFirstComment = lastComment == null;

            for (final IComment newComment : newComments) {
                Runnable doAddComment = new Runnable() {
                    @Override public void run() {
                        setComment(newComment);
                    }};

                if (!isFirstComment) {
                    view.preserveScroll(doAddComment);
                } else {
                    doAddComment.run();
                }
            }
		}

		@Override
        public void whyNotAllowedToAcceptChanged(IConversation conversation, String whyNotAllowedToAccept)
        {
            view.setWhyNotAllowedToAccept(whyNotAllowedToAccept);
        }

        public void isReadChanged(IConversation conversation, boolean isRead) {
            updateMarkRead();
		}
	};


    /**
     * Null until start runs; updateComments checks for that.
     */
    private IConversation conversation;
    private IComment lastComment;
    private IModelRefreshContext<IConversation> context;
    private int numCommentsSinceLastPartition = 0;

    @Inject
    ConvoLogActivity(
            @Assisted IConvoLogView view,
            IUnversionedClientApiAsync api,
            IErrorHandler errorHandler,
            IHtmlLinkifier linkifier,
            IUnversionedClientSystemGlobals systemGlobals
    ) {
        this.view = view;
        this.api = api;
        this.errorHandler = errorHandler;
        this.linkifier = linkifier;
        this.systemGlobals = systemGlobals;

        // The user's date and time format is fetched into the view when the activity is built,
        // before any comment is shown.
        DateUtils.setUserDateTimeFormatFromApi(view, api, errorHandler);
    }

    /**
     * addComment runs first so the view already holds the comment when the linkifier looks up its
     * HasHTML by id.
     */
    private void setComment(IComment newComment) {
        addComment(newComment);
        trySetLinkifierUserText(newComment);
    }

    public String getCurrentUserLogin() {
        return systemGlobals.getSelf().getLogin();
    }

    private void trySetLinkifierUserText(IComment newComment) {
        boolean isAttachedView = view.isAttached();
        // While the view is detached linkification is skipped; viewAttached later does it for
        // every comment.
        if (isAttachedView) {
            setLinkifierUserText(newComment);
            linkifyAllMessagesTab(newComment);
        }
    }

    private void setLinkifierUserText(IComment newComment) {
        int commentId = newComment.getId();
        HasHTML commentHasHtml = view.getCommentHasHtml(String.valueOf(commentId));
        String commentText = newComment.getText();
        linkifier.setUserText(commentHasHtml, context, commentText, new CommentContainerCleaner(commentText));
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<IConversation> context) {
        // context and conversation are stored before any listener is registered, since the
        // listeners and the action methods read them.
        this.context = context;
        conversation = context.getModel();

        view.setPresenter(this);

        addConvoListener();
        IConversationProvider convoProvider = conversation.getConversationProvider();
        convoProvider.addConversationProviderListener(convoProviderListener);
        ConversationProviderAdapter.init(convoProvider, convoProviderListener);
    }

    private void addConvoListener() {
        conversation.addConversationListener(convoListener);
        ConversationAdapter.init(conversation, convoListener);
    }

    void updateComments() {
        if (null == conversation) {
            return;
        }
        // Clearing first drops the old comment listeners, partitions and partition state, so
        // re-adding the model's comments does not show them twice.
        cleanCommentsData();
        setComments();
    }

    private void setComments() {
        // Every comment goes through addComment in model order, so the partition rules run over
        // the full list again.
        ArrayList<? extends IComment> comments = conversation.getComments();
        for (IComment comment : comments) {
            setComment(comment);
        }
    }

    @Override
    public void onStop(IModelRefreshContext<IConversation> context) {
        // The conversation field stays set after stop; only listeners and view content are
        // removed.
        invalidateConversationListener();
        invalidateConversationProviderListener();

        cleanCommentsData();

        view.setPresenter(null);
    }

    private void cleanCommentsData() {
        // Removes commentListener from each comment in the model's current list and unregisters
        // the HasHTML the view gives for each comment's plain id.
        invalidateCommentsListeners();

        view.reset();
        lastComment = null;
        numCommentsSinceLastPartition = 0;
    }

    private void invalidateConversationProviderListener() {
        IConversationProvider conversationProvider = conversation.getConversationProvider();
        conversationProvider.removeConversationProviderListener(convoProviderListener);
    }

    private void invalidateConversationListener() {
        conversation.removeConversationListener(convoListener);
    }

    private void invalidateCommentsListeners() {
        ArrayList<? extends IComment> comments = conversation.getComments();
        for (IComment comment : comments) {
            comment.removeCommentListener(commentListener);
            linkifier.unregisterUserText(view.getCommentHasHtml(String.valueOf(comment.getId())));
        }
    }

    /**
     * May stay null; markAccepted then passes a null version id and a null version.
     */
    private IVersion currentVersion;

    public void setCurrentVersion(IVersion version) {
        currentVersion = version;
    }

    /**
     * In compact view both thresholds are Integer.MAX_VALUE, so the comment count never splits a
     * partition, and the time check only splits when the gap exceeds Integer.MAX_VALUE
     * milliseconds, about 24.8 days.
     */
    private void addComment(IComment comment) {
        boolean isCompact = systemGlobals.isCompactView();

        final int partitionTimeThreshold =
                isCompact ? Integer.MAX_VALUE : PARTITION_TIME_THRESHOLD_MILLIS;

        final int partitionNumCommentsThreshold =
                isCompact ? Integer.MAX_VALUE : PARTITION_NUM_COMMENTS_THRESHOLD;

        // Start a new partition when the comment differs in kind, read state or creator from the previous one,
        // or when too much time or too many comments have passed since the last partition
        if ((lastComment == null) ||
            (lastComment.getType() == CommentType.USER_COMMENT) != (comment.getType() == CommentType.USER_COMMENT) ||
            (lastComment.isRead() != comment.isRead()) ||
            !lastComment.getCreator().equals(comment.getCreator()) ||
            (((comment.getCreationDate().getTime()-lastComment.getCreationDate().getTime()) > partitionTimeThreshold))
                || (numCommentsSinceLastPartition > partitionNumCommentsThreshold) ||
                lastComment.isOutdated()
            )
        {
            // The header takes creator, date, outdated flag and type from the comment that opens
            // the partition.
            view.addPartition(
                    comment.getCreator().getDisplayName(),
                    comment.getCreator().getInitials(),
                    comment.getCreationDate(),
                    comment.isOutdated(),
                    comment.getType(),
                    conversation.getRemoteSystemTitle());
            // Reset to 0 here and raised to 1 below, so the count includes the comment that opened
            // the partition.
            numCommentsSinceLastPartition = 0;
        }

        view.addComment(
                comment.getId(),
                comment.getText(),
                comment.getType(),
                comment.getCreationDate(),
                comment.isRead(),
                comment.getWhyNotAllowedToRedact(),
                comment.getPublishState(),
                comment.isEditable()
        );

        // Registered after the comment is in the view, so later callbacks find its id there.
        comment.addCommentListener(commentListener);

        lastComment = comment;
        numCommentsSinceLastPartition++;
    }

    private void updateMarkRead() {
        String whyNot = conversation.getConversationProvider().getWhyNotAllowedToMarkRead();
        // A null or empty provider reason on a conversation that is already read is replaced by a
        // fixed message; otherwise the provider's reason goes to the view unchanged.
        if (Strings.isNullOrEmpty(whyNot) && conversation.isRead()) {
            whyNot = "You have no unread comments";
        }
        view.setWhyNotAllowedToMarkRead(whyNot);
    }

    //
    // Events

    void deleteComment(int commentId) {
        // The outcome reaches the UI through the callback from context.refreshAfter, which takes
        // the default error handler, rather than through a direct view update here.
        api.deleteComment(commentId, context.refreshAfter(errorHandler.defaultError()));
    }

    void markRedacted(int commentId) {
        api.redactComment(commentId, context.refreshAfter(errorHandler.defaultError()));
    }

    void markRead() {
        // Sends the id of the first comment in the conversation, so it needs at least one comment;
        // with an empty list get(0) throws IndexOutOfBoundsException.
        api.markConversationRead(conversation.getComments().get(0).getId(), context.refreshAfter(errorHandler.defaultError()));
    }

    void markAccepted() {
        IConversationProvider convoProvider = conversation.getConversationProvider();
        int reviewId = convoProvider.getReviewId();
        // With no current version both the version id and the version given to
        // getNewCommentLocator are null.
        Integer versionId = currentVersion == null ? null : currentVersion.getId();
        ILocator locator = conversation.getNewCommentLocator(currentVersion);

        Location location = LocationConverter.convert(reviewId, versionId, locator);

        Integer conversationId = conversation.getConversationId();
        AsyncCallback<Void> callback = context.refreshAfter(errorHandler.defaultError());

        api.acceptAt(location, conversationId, callback);
    }

    /**
     * Linkifies every comment in the model, covering those added while trySetLinkifierUserText
     * skipped them.
     */
    void viewAttached() {
        ArrayList<? extends IComment> comments = conversation.getComments();
        for (IComment comment : comments) {
            setLinkifierUserText(comment);
            linkifyAllMessagesTab(comment);
        }
    }

    private void linkifyAllMessagesTab(IComment comment) {
        if (view.isTabsEnabled()) {
            // The all-messages tab holds a second copy of each comment under a suffixed id:
            // comment 42 is looked up as "42-tab-all-msg" here and as "42" in
            // setLinkifierUserText.
            String commentId = comment.getId() + IConvoLogView.COMMENT_ELEMENT_ID_SUFFIX;
            String commentText = comment.getText();
            linkifier.setUserText(view.getCommentHasHtml(commentId), context, commentText, new CommentContainerCleaner(commentText));
        }
    }
    
    /**
     * Public so the listener callbacks can call it after each single-comment update.
     */
    public void updateFinished() {
        view.hideUpdateIndicator();
    }

    // Factory

    public interface IConvoLogActivityFactory {
        ConvoLogActivity create(IConvoLogView view);
    }
}
