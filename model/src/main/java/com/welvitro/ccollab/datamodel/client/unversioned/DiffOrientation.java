/*
 * Names the two layouts of the text diff viewer and lets code branch on them through a visitor
 * instead of a switch.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * How the text diff viewer lays out the two versions of a file.
 */
public enum DiffOrientation
{
	/** The two versions stand side by side. */
	SIDE_BY_SIDE
	{
		// Each constant overrides the abstract accept, so a new layout must add its own body and a
		// matching visitor method, which every visitor must then implement.
		@Override
		public <R> R accept(IDiffOrientationVisitor<R> visitor)
		{
			return visitor.visitSideBySide();
		}
	},
	/** The changes of both versions are shown in one column. */
	OVER_UNDER
	{
		@Override
		public <R> R accept(IDiffOrientationVisitor<R> visitor)
		{
			return visitor.visitOverUnder();
		}
	};

	/**
	 * Does something different for each layout.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IDiffOrientationVisitor<R>
	{
		R visitSideBySide();

		R visitOverUnder();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IDiffOrientationVisitor<R> visitor);
}
