/*
 * Lists the four kinds of file version in a review: uploaded, with local changes, accepted, and
 * accepted with local changes. Each constant overrides accept to call its own method of
 * IVersionTypeVisitor and return the result. Callers branch on the kind through a visitor, which
 * must cover all four kinds.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The kinds of file versions in a review.
 */
public enum VersionType
{
	/** A version uploaded to the review. */
	DEFAULT
	{
		@Override
		public <R> R accept(IVersionTypeVisitor<R> visitor)
		{
			return visitor.visitDefault();
		}
	},
	/** A version with local changes that were not checked in. */
	LOCAL
	{
		@Override
		public <R> R accept(IVersionTypeVisitor<R> visitor)
		{
			return visitor.visitLocal();
		}
	},
	/** A version accepted in the review. */
	ACCEPTED
	{
		@Override
		public <R> R accept(IVersionTypeVisitor<R> visitor)
		{
			return visitor.visitAccepted();
		}
	},
	/** An accepted version with local changes. */
	ACCEPTED_LOCAL
	{
		@Override
		public <R> R accept(IVersionTypeVisitor<R> visitor)
		{
			return visitor.visitAcceptedLocal();
		}
	};

	/**
	 * Does something different for each kind.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IVersionTypeVisitor<R>
	{
		/**
		 * Each method is called only by the accept of the constant it is named after.
		 */
		R visitDefault();

		R visitLocal();

		R visitAccepted();

		R visitAcceptedLocal();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IVersionTypeVisitor<R> visitor);
}
