/*
 * Names the four things a waiting participant can wait for; AssignmentState ties each waiting
 * state to one of them. Constants dispatch to IActivityTypeVisitor through accept, and
 * getDisplayName gives the label.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * What a participant who has finished with a review waits for before the review needs them again.
 */
public enum ActivityType
{
	/** Any change to the review. */
	Any
	{
		@Override
		public <R> R accept(IActivityTypeVisitor<R> visitor)
		{
			return visitor.visitAny();
		}
	},
	/** Something that the author does. */
	Author
	{
		@Override
		public <R> R accept(IActivityTypeVisitor<R> visitor)
		{
			return visitor.visitAuthor();
		}
	},
	/** A change to the review's files. */
	File
	{
		@Override
		public <R> R accept(IActivityTypeVisitor<R> visitor)
		{
			return visitor.visitFile();
		}
	},
	/** Another participant pokes the waiting one. */
	Poke
	{
		@Override
		public <R> R accept(IActivityTypeVisitor<R> visitor)
		{
			return visitor.visitPoke();
		}
	};

	/**
	 * Does something different for each activity.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IActivityTypeVisitor<R>
	{
		R visitAny();

		R visitAuthor();

		R visitFile();

		R visitPoke();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IActivityTypeVisitor<R> visitor);

	/**
	 * The name of the activity for a participant list or menu, with the review's name for the author
	 * role (such as "Author") where the activity concerns the author.
	 */
	public String getDisplayName(String authorRoleName)
	{
		// Any constant without its own case falls to default and shows as "Poke", so a new
		// constant needs a case. Example: Author with "Author" gives "Author activity", and a null
		// role name gives "null activity".
		switch (this)
		{
		case Any:
			return "Any activity";
		case Author:
			return authorRoleName + " activity";
		case File:
			return "File changes";
		default:
			return "Poke";
		}
	}
}
