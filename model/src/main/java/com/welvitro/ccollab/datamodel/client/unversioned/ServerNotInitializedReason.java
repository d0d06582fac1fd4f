/*
 * Lists the states in which the server refuses ordinary work, and lets callers branch on them
 * through a visitor rather than a switch. Each constant overrides accept to call exactly one
 * visitor method. Adding a constant therefore forces a new override, and adding a visitor method
 * forces every visitor implementation to handle it.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * Why the server cannot serve requests yet.
 */
public enum ServerNotInitializedReason
{
	/** The server runs for the first time and must be set up. */
	INITIALIZE
	{
		@Override
		public <R> R accept(IServerNotInitializedReasonVisitor<R> visitor)
		{
			return visitor.visitInitialize();
		}
	},
	/** The database must be upgraded to this version. */
	UPGRADE
	{
		@Override
		public <R> R accept(IServerNotInitializedReasonVisitor<R> visitor)
		{
			return visitor.visitUpgrade();
		}
	},
	/** The database must be upgraded, but the licence does not cover this version. */
	NEEDS_UPGRADE_BUT_NOT_LICENSED
	{
		@Override
		public <R> R accept(IServerNotInitializedReasonVisitor<R> visitor)
		{
			return visitor.visitNeedsUpgradeButNotLicensed();
		}
	},
	/**
	 * Catch-all for any cause that has no constant of its own; it routes to visitOther.
	 */
	OTHER
	{
		@Override
		public <R> R accept(IServerNotInitializedReasonVisitor<R> visitor)
		{
			return visitor.visitOther();
		}
	};

	/**
	 * Does something different for each reason.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IServerNotInitializedReasonVisitor<R>
	{
		R visitInitialize();

		R visitUpgrade();

		R visitNeedsUpgradeButNotLicensed();

		R visitOther();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IServerNotInitializedReasonVisitor<R> visitor);
}
