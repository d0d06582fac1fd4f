/*
 * Names why a logged-in user is kept out, using the same visitor dispatch as the server reason
 * enum: each constant's accept calls its one visitor method.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * Why the logged-in user cannot use the server yet.
 */
public enum UserNotInitializedReason
{
	/** The user logged in through the outside identity server but belongs to none of its allowed groups. */
	CROWD_GROUP
	{
		@Override
		public <R> R accept(IUserNotInitializedReasonVisitor<R> visitor)
		{
			return visitor.visitCrowdGroup();
		}
	},
	OTHER
	{
		@Override
		public <R> R accept(IUserNotInitializedReasonVisitor<R> visitor)
		{
			return visitor.visitOther();
		}
	};

	/**
	 * Does something different for each reason.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IUserNotInitializedReasonVisitor<R>
	{
		R visitCrowdGroup();

		R visitOther();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IUserNotInitializedReasonVisitor<R> visitor);

	/** The name of the session attribute that records this reason for the user. */
	public String getSessionTitle()
	{
		// Builds the key from the constant's name, so CROWD_GROUP gives
		// "userNotInitialized.CROWD_GROUP". Renaming a constant changes the key.
		return "userNotInitialized." + name();
	}
}
