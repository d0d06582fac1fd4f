/*
 * Lists how a conversation stands for the current user, from no comment through chatting and
 * acceptance to open, fixed or externally tracked defects, for the markers of the diff viewer.
 * Each constant overrides accept to call its own method of IUserThreadStateVisitor and return the
 * result. A caller therefore maps the six states to results without a switch, and any visitor must
 * handle all six.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The state of a conversation as the current user sees it, for the markers in the diff viewer.
 */
public enum UserThreadState
{
	/** Nothing was said. */
	NO_COMMENT
	{
		@Override
		public <R> R accept(IUserThreadStateVisitor<R> visitor)
		{
			return visitor.visitNoComment();
		}
	},
	/** Comments without a defect. */
	CHATTING
	{
		@Override
		public <R> R accept(IUserThreadStateVisitor<R> visitor)
		{
			return visitor.visitChatting();
		}
	},
	/** The comments were accepted. */
	ACCEPTED
	{
		@Override
		public <R> R accept(IUserThreadStateVisitor<R> visitor)
		{
			return visitor.visitAccepted();
		}
	},
	/** An open defect. */
	DEFECT_OPEN
	{
		@Override
		public <R> R accept(IUserThreadStateVisitor<R> visitor)
		{
			return visitor.visitDefectOpen();
		}
	},
	/** All defects are fixed. */
	DEFECT_FIXED
	{
		@Override
		public <R> R accept(IUserThreadStateVisitor<R> visitor)
		{
			return visitor.visitDefectFixed();
		}
	},
	/** The defects are tracked externally. */
	DEFECT_EXTERNALIZED
	{
		@Override
		public <R> R accept(IUserThreadStateVisitor<R> visitor)
		{
			return visitor.visitDefectExternalized();
		}
	};

	/**
	 * Does something different for each state.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IUserThreadStateVisitor<R>
	{
		/**
		 * Each method is called by exactly one constant's accept, the constant it is named after.
		 */
		R visitNoComment();

		R visitChatting();

		R visitAccepted();

		R visitDefectOpen();

		R visitDefectFixed();

		R visitDefectExternalized();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IUserThreadStateVisitor<R> visitor);
}
