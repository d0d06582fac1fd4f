/*
 * Defines what ConvoLogActivity needs from its view: adding partitions and comments, updating
 * single comments by id, and exposing the HasHTML holders the linkifier writes into. Two static
 * helpers read a comment's id back out of its element id.
 */
package com.welvitro.ccollab.webclient.common.convo.convolog;

import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;

import java.util.Date;

public interface IConvoLogView extends IUserDateTimeFormat {
    /**
     * A comment's element id is this prefix plus its id, such as "comment-42"; the all-messages
     * tab copy adds the suffix, giving "comment-42-tab-all-msg".
     */
    String COMMENT_ELEMENT_ID_PREFIX = "comment-";
    String COMMENT_ELEMENT_ID_SUFFIX = "-tab-all-msg";

    void setPresenter(ConvoLogActivity presenter);

    void addPartition(String creatorName, String creatorInitials, Date creationDate, boolean isOutdated, CommentType type, String remoteSystemTitle);

    void addComment(int commentId, String text, CommentType type, Date creationDate, boolean isRead,
                    String whyNotAllowedToRedact, PublishState publishState, Boolean editable);

    HasHTML getCommentHasHtml(String commentId);

    ChatLogContentPanel getAllMessagesTabContent();

    boolean isTabsEnabled();

    void enableTabs();

    public static int getCommentId(String commentElementId) {
        // The assert is checked only when assertions are enabled. Example: "comment-42" gives 42,
        // while "comment-42-tab-all-msg" leaves "42-tab-all-msg" and parseInt throws
        // NumberFormatException.
        assert commentElementId != null && commentElementId.startsWith(IConvoLogView.COMMENT_ELEMENT_ID_PREFIX);
        return Integer.parseInt(commentElementId.substring(IConvoLogView.COMMENT_ELEMENT_ID_PREFIX.length()));
    }

    public static String getCommentIdWithSuffix(String commentElementId) {
        assert commentElementId != null && commentElementId.startsWith(IConvoLogView.COMMENT_ELEMENT_ID_PREFIX);
        // Keeps any suffix: "comment-42-tab-all-msg" gives "42-tab-all-msg", the id form the
        // activity uses for the all-messages tab.
        return commentElementId.substring(IConvoLogView.COMMENT_ELEMENT_ID_PREFIX.length());
    }

    void markedRead(int commentId);

    void redacted(int commentId);

    void setRedactable(int commentId, boolean isRedactable);

    void setEditable(int commentId, boolean editable);

    void setTextEdited(int commentId, String text);

    void commentDeleted(int commentId);

    void setWhyNotAllowedToAccept(String whyNotAllowedToAccept);

    void setWhyNotAllowedToMarkRead(String whyNotAllowedToMarkRead);

    boolean isAttached();

    /**
     * The activity wraps each comment it adds to a non-empty log in this call.
     */
    void preserveScroll(Runnable doAddComment);

    void reset();

    void showUpdateIndicator();

    void hideUpdateIndicator();

}
