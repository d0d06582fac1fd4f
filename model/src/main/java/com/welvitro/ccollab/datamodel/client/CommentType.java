/*
 * Lists the kinds of comments a conversation holds and gives two ways to act on them. The first is
 * accept, where each constant calls its own method of ICommentTypeVisitor, so a visitor must
 * handle every kind. The second is the predicates below, which group kinds for display,
 * authorship, metrics and chat. Since accept is abstract, a new constant does not compile until it
 * overrides it, and a new visitor method then breaks every visitor until each handles it. The
 * predicates are plain comparisons and switches, so a new constant gets whatever answer their
 * default gives unless it is added to them.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The kinds of comments in a conversation: those people write and those the system adds to
 * record what happened.
 */
public enum CommentType
{
	/** Written by a participant. */
	USER_COMMENT
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			// Each override calls only its own visitor method; a constant that called the wrong
			// one would be handled as another kind by every visitor.
			return visitor.visitUserComment();
		}
	},
	/** Written by the author to annotate a file. */
	FILE_ANNOTATION
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitFileAnnotation();
		}
	},
	/** Copied from a remote system such as a pull request. */
	REMOTE_SYSTEM
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitRemoteSystemComment();
		}
	},
	/** A participant accepted the conversation. */
	ACCEPT
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitAccept();
		}
	},
	/** A participant read the conversation. */
	MARK_READ
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitMarkRead();
		}
	},
	COMMENT_MOVED
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitCommentMoved();
		}
	},
	COMMENT_DELETE
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitCommentDelete();
		}
	},
	/** Carried over from a file version that a rebase or squash replaced. */
	REBASE_SQUASH_FILE_COMMENT
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitRebaseSquashFileComment();
		}
	},
	FILE_UPLOAD
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitFileUpload();
		}
	},
	FILES_REMOVED
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitFilesRemoved();
		}
	},
	/** Reports on converting an uploaded document. */
	DOCUMENT_CONVERSION
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDocumentConversion();
		}
	},
	DEFECT_NEW
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDefectNew();
		}
	},
	DEFECT_CHANGE
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDefectChange();
		}
	},
	DEFECT_DELETE
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDefectDelete();
		}
	},
	DEFECT_MARK_FIXED
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDefectMarkFixed();
		}
	},
	DEFECT_MARK_OPEN
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDefectMarkOpen();
		}
	},
	DEFECT_MARK_EXTERNAL
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDefectMarkExternal();
		}
	},
	DEFECT_MARK_NOT_EXTERNAL
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDefectMarkNotExternal();
		}
	},
	CHECKLIST_CHANGED
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitChecklistChanged();
		}
	},
	CHECKLIST_ITEM_CHECKED
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitChecklistItemChecked();
		}
	},
	CHECKLIST_ITEM_UNCHECKED
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitChecklistItemUnchecked();
		}
	},
	SIGNED
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitSigned();
		}
	},
	DECLINED_TO_SIGN
	{
		@Override
		public <R> R accept(ICommentTypeVisitor<R> visitor)
		{
			return visitor.visitDeclinedToSign();
		}
	};

	/**
	 * Does something different for each kind of comment.
	 *
	 * @param <R> what the visit returns
	 */
	public interface ICommentTypeVisitor<R>
	{
		/**
		 * One method per constant, in the same order as the constants; removing one breaks the
		 * constant that calls it.
		 */
		R visitUserComment();

		R visitFileAnnotation();

		R visitRemoteSystemComment();

		R visitAccept();

		R visitMarkRead();

		R visitCommentMoved();

		R visitCommentDelete();

		R visitRebaseSquashFileComment();

		R visitFileUpload();

		R visitFilesRemoved();

		R visitDocumentConversion();

		R visitDefectNew();

		R visitDefectChange();

		R visitDefectDelete();

		R visitDefectMarkFixed();

		R visitDefectMarkOpen();

		R visitDefectMarkExternal();

		R visitDefectMarkNotExternal();

		R visitChecklistChanged();

		R visitChecklistItemChecked();

		R visitChecklistItemUnchecked();

		R visitSigned();

		R visitDeclinedToSign();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(ICommentTypeVisitor<R> visitor);

	/** False for the comments that only record that a conversation was read. */
	public boolean isVisible()
	{
		// Every other kind is visible, system events included, and so is any constant added later.
		return this != MARK_READ;
	}

	/**
	 * True for the comments that a participant's own action made: what they wrote, accepted or did
	 * to a defect in the conversation. False for those that record uploads, moves, reads, checklist
	 * and signing events, or that came from elsewhere.
	 */
	public boolean isCausedByAuthor()
	{
		// Listed kinds are those a participant's action made; everything else, including
		// REMOTE_SYSTEM, MARK_READ, the upload and checklist kinds and any new constant, reaches
		// the default and gives false.
		switch (this)
		{
		case USER_COMMENT:
		case FILE_ANNOTATION:
		case ACCEPT:
		case COMMENT_DELETE:
		case DEFECT_NEW:
		case DEFECT_CHANGE:
		case DEFECT_DELETE:
		case DEFECT_MARK_FIXED:
		case DEFECT_MARK_OPEN:
		case DEFECT_MARK_EXTERNAL:
		case DEFECT_MARK_NOT_EXTERNAL:
			return true;
		default:
			return false;
		}
	}

	/** True for the comments that the review metrics count as comments: those that people wrote. */
	public boolean isCountedInMetricsSummary()
	{
		// ACCEPT is not counted here, though isUserChatDriven includes it; accepting is not
		// counted as writing a comment.
		return this == USER_COMMENT || this == FILE_ANNOTATION || this == REMOTE_SYSTEM;
	}

	/**
	 * True for the comments of the user chat (written or accepted by people), false for the ones the
	 * system adds to record what happened.
	 */
	public static boolean isUserChatDriven(CommentType type)
	{
		// Static and compared by reference, so a null type gives false rather than a
		// NullPointerException.
		return type == USER_COMMENT || type == FILE_ANNOTATION || type == REMOTE_SYSTEM || type == ACCEPT;
	}
}
