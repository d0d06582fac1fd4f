/*
 * Names the three ways review materials are joined with changes uploaded from version control, and
 * lets callers branch on them through a visitor. Each constant overrides accept to call its own
 * method of IScmConsolidationMethodVisitor and return that result. Every visitor must therefore
 * supply all three methods, and a new constant cannot be added without a new visitor method.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * How the review materials join the changes uploaded from version control.
 */
public enum ScmConsolidationMethod
{
	/** All changes are shown as one change. */
	CONSOLIDATE_ALL
	{
		@Override
		public <R> R accept(IScmConsolidationMethodVisitor<R> visitor)
		{
			return visitor.visitAll();
		}
	},
	/** Only changes from systems without atomic commits are joined. */
	CONSOLIDATE_NON_ATOMIC
	{
		@Override
		public <R> R accept(IScmConsolidationMethodVisitor<R> visitor)
		{
			return visitor.visitNonAtomic();
		}
	},
	/** Each change is shown on its own. */
	CONSOLIDATE_NONE
	{
		@Override
		public <R> R accept(IScmConsolidationMethodVisitor<R> visitor)
		{
			return visitor.visitNone();
		}
	};

	/**
	 * Does something different for each method.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IScmConsolidationMethodVisitor<R>
	{
		R visitAll();

		R visitNonAtomic();

		R visitNone();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IScmConsolidationMethodVisitor<R> visitor);
}
