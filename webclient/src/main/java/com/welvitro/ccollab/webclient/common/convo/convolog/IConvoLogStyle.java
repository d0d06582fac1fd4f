/*
 * Names the CSS classes the conversation log uses for partitions, comments, their states and
 * per-type markers, and maps each CommentType to one of those classes through a visitor. The
 * visitor holds one style instance and returns its class name for the type visited. Most types
 * have a class of their own, but remote system comments, document conversions, rebase squash file
 * comments and comment deletions fall back to the user comment class, so they look like ordinary
 * user comments.
 */
package com.welvitro.ccollab.webclient.common.convo.convolog;

import com.google.gwt.resources.client.CssResource;
import com.welvitro.ccollab.datamodel.client.CommentType;

/**
 * Each method returns the class name GWT assigns to the rule of the same name in the stylesheet
 * this CssResource is bound to.
 */
interface IConvoLogStyle extends CssResource {
    String partitionHeader();

    String userName();

    String initials();

    String creationDate();

    String partitionBody();

    String comment();

    /**
     * Class for comments not yet read.
     */
    String unread();

    String redacted();

    String redactable();

    String editable();

    String commentImage();

    String commentText();

    String redactAnchor();

    String editAnchor();

    String commentTypeUserComment();

    String commentTypeFileAnnotation();

    String commentTypeAccept();

    String commentTypeMarkRead();

    String commentTypeFileUpload();

    String commentTypeFilesRemoved();

    String commentTypeDefectNew();

    String commentTypeDefectChange();

    String commentTypeDefectDelete();

    String commentTypeDefectMarkFixed();

    String commentTypeDefectMarkOpen();

    String commentTypeDefectMarkExternal();

    String commentTypeDefectMarkNotExternal();

    String commentTypeChecklistItemChecked();

    String commentTypeChecklistItemUnchecked();

    String commentTypeChecklistChanged();

    String commentTypeSigned();

    String commentTypeDeclinedToSign();

    String commentTypeCommentMoved();

    /**
     * Class for comments marked outdated, separate from the per-type classes.
     */
    String outdatedComment();

    /**
     * Passed to a CommentType to get the class for that type; the style it holds decides the
     * actual names returned.
     */
    static class CommentTypeStyleVisitor implements CommentType.ICommentTypeVisitor<String> {
        private final IConvoLogStyle style;

        public CommentTypeStyleVisitor(IConvoLogStyle style) {
            this.style = style;
        }

        /**
         * A user comment maps to its own class, which is also the fallback used by the last four
         * visit methods.
         */
        @Override
        public String visitUserComment() {
            return style.commentTypeUserComment();
        }

        @Override
        public String visitFileAnnotation() {
            return style.commentTypeFileAnnotation();
        }

        @Override
        public String visitAccept() {
            return style.commentTypeAccept();
        }

        @Override
        public String visitMarkRead() {
            return style.commentTypeMarkRead();
        }

        @Override
        public String visitFileUpload() {
            return style.commentTypeFileUpload();
        }

        @Override
        public String visitFilesRemoved() {
            return style.commentTypeFilesRemoved();
        }

        @Override
        public String visitDefectNew() {
            return style.commentTypeDefectNew();
        }

        @Override
        public String visitDefectChange() {
            return style.commentTypeDefectChange();
        }

        @Override
        public String visitDefectDelete() {
            return style.commentTypeDefectDelete();
        }

        @Override
        public String visitDefectMarkFixed() {
            return style.commentTypeDefectMarkFixed();
        }

        @Override
        public String visitDefectMarkOpen() {
            return style.commentTypeDefectMarkOpen();
        }

        @Override
        public String visitDefectMarkExternal() {
            return style.commentTypeDefectMarkExternal();
        }

        @Override
        public String visitDefectMarkNotExternal() {
            return style.commentTypeDefectMarkNotExternal();
        }

        @Override
        public String visitChecklistItemChecked() {
            return style.commentTypeChecklistItemChecked();
        }

        @Override
        public String visitChecklistItemUnchecked() {
            return style.commentTypeChecklistItemUnchecked();
        }

        @Override
        public String visitChecklistChanged() {
            return style.commentTypeChecklistChanged();
        }

        @Override
        public String visitSigned() {
            return style.commentTypeSigned();
        }

        @Override
        public String visitDeclinedToSign() {
            return style.commentTypeDeclinedToSign();
        }

        @Override
        public String visitCommentMoved() {
            return style.commentTypeCommentMoved();
        }

        /**
         * This and the three methods below have no class of their own and reuse the user comment
         * class.
         */
        @Override
        public String visitRemoteSystemComment() {
            return style.commentTypeUserComment();
        }

        @Override
        public String visitDocumentConversion() {
            return style.commentTypeUserComment();
        }

        @Override
        public String visitRebaseSquashFileComment() {
            return style.commentTypeUserComment();
        }

        @Override
        public String visitCommentDelete() {
            return style.commentTypeUserComment();
        }
    }
}
