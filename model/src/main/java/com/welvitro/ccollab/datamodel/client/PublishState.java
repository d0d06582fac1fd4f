/*
 * Two-state enum for a comment's visibility. Each state carries a one-character stored code and
 * dispatches to its own method of a nested visitor.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Whether a comment is shown to the participants. Each state has a one-character code, which
 * the database stores.
 */
public enum PublishState
{
	/** The comment is shown. */
	SENT('S')
	{
		@Override
		public <R> R accept(IPublishStateVisitor<R> visitor)
		{
			return visitor.visitSent();
		}
	},
	/** The comment text was removed. */
	REDACTED('R')
	{
		@Override
		public <R> R accept(IPublishStateVisitor<R> visitor)
		{
			return visitor.visitRedacted();
		}
	};

	/**
	 * Does something different for each state.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IPublishStateVisitor<R>
	{
		R visitSent();

		R visitRedacted();
	}

	private final char code;

	private PublishState(char code)
	{
		this.code = code;
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IPublishStateVisitor<R> visitor);

	public char getCode()
	{
		return code;
	}
}
