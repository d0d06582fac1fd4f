/*
 * Lists the kinds of action items and, for each kind, whether the user must act. Each constant
 * overrides accept to call its own visitor method. Code that changes behaviour by kind implements
 * IActionItemTypeVisitor, so adding a constant means adding a method there and in every visitor.
 * The flag passed to each constructor feeds isUserActionRequired, while isTerminalReview is fixed
 * to three constants.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The kinds of items on a user's action item list (the dashboard).
 */
public enum ActionItemType
{
	/**
	 * Like REVIEW_CANCELED and REVIEW_REJECTED, this is terminal and needs no action from the
	 * user.
	 */
	REVIEW_COMPLETE(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitComplete();
		}
	},
	REVIEW_CANCELED(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitCanceled();
		}
	},
	REVIEW_REJECTED(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitRejected();
		}
	},
	/** The review is completed and the author must commit its changes. */
	REVIEW_NEEDS_COMMIT(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitNeedsCommit();
		}
	},
	/**
	 * Its flag is true, so this item asks the user to act, unlike the waiting kinds below, which
	 * all carry false.
	 */
	REVIEW_NEEDS_SIGNATURE(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitNeedsSignature();
		}
	},
	/**
	 * The four waiting kinds carry false: the item stays on the list while others are expected to
	 * act.
	 */
	REVIEW_WAITING_FOR_SIGNATURE(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitWaitingForSignature();
		}
	},
	REVIEW_WAITING_FOR_COMMENT(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitWaitingForComment();
		}
	},
	REVIEW_WAITING_FOR_REWORK(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitWaitingForRework();
		}
	},
	REVIEW_WAITING_FOR_REVIEWERS(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitWaitingForReviewers();
		}
	},
	/**
	 * Carries true, so a review still being planned asks the user to act.
	 */
	REVIEW_IN_PLANNING(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitInPlanning();
		}
	},
	/** The user asked the author to annotate and waits for it. */
	REVIEW_ANNOTATING_REQUEST(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitAnnotatingRequest();
		}
	},
	/** The user is the author and must annotate. */
	REVIEW_ANNOTATING_RESPOND(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitAnnotatingRespond();
		}
	},
	/** The user asked a review pool for reviewers and waits for one. */
	REVIEW_POOL_REQUEST(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitReviewPoolRequest();
		}
	},
	/** A review pool that the user belongs to asks for a reviewer. */
	REVIEW_POOL_RESPOND(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitReviewPoolRespond();
		}
	},
	REVIEW_IN_REWORK(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitInRework();
		}
	},
	/** The user must respond to comments in a review in progress. */
	REVIEW_IN_PROGRESS_RESPOND(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitInProgressRespond();
		}
	},
	/** The user must review the materials of a review in progress. */
	REVIEW_IN_PROGRESS_ATTACK(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitInProgressAttack();
		}
	},
	/** The user must finish setting up their account. */
	USER_NOT_CONFIGURED(true)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitUserNotConfigured();
		}
	},
	/**
	 * The fallback kind. It carries false and is not terminal, so it never asks for action and is
	 * never treated as a closed review.
	 */
	UNRECOGNIZED(false)
	{
		@Override
		public <R> R accept(IActionItemTypeVisitor<R> visitor)
		{
			return visitor.visitUnrecognized();
		}
	};

	/**
	 * Does something different for each kind of action item.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IActionItemTypeVisitor<R>
	{
		/**
		 * Has one method per constant, in the enum's order, and each accept override calls exactly
		 * one of them.
		 */
		R visitComplete();

		R visitCanceled();

		R visitRejected();

		R visitNeedsCommit();

		R visitNeedsSignature();

		R visitWaitingForSignature();

		R visitWaitingForComment();

		R visitWaitingForRework();

		R visitWaitingForReviewers();

		R visitInPlanning();

		R visitAnnotatingRequest();

		R visitAnnotatingRespond();

		R visitReviewPoolRequest();

		R visitReviewPoolRespond();

		R visitInRework();

		R visitInProgressRespond();

		R visitInProgressAttack();

		R visitUserNotConfigured();

		R visitUnrecognized();
	}

	/**
	 * Fixed for each constant at construction; it is the only state a constant holds.
	 */
	private final boolean userActionRequired;

	private ActionItemType(boolean userActionRequired)
	{
		this.userActionRequired = userActionRequired;
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IActionItemTypeVisitor<R> visitor);

	/** True for the items of reviews that are over: completed, canceled or rejected. */
	public boolean isTerminalReview()
	{
		// Identity comparison is enough because each constant is a single instance.
		return this == REVIEW_COMPLETE || this == REVIEW_CANCELED || this == REVIEW_REJECTED;
	}

	/** True when the item waits for the user to act, false when it waits for others or is closed. */
	public boolean isUserActionRequired()
	{
		return userActionRequired;
	}
}
