/*
 * Lists how a file version relates to the file. Each constant overrides accept to call its own
 * method of IChangeTypeVisitor, so a visitor must handle every kind, and adding a constant forces
 * every visitor to change. getStringCode supplies the text form used outside Java.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * How a file version changed the file.
 */
public enum ChangeType
{
	/**
	 * Files and directories are separate kinds here, as with the INCLUDED and EXCLUDED pairs
	 * below, so a visitor tells them apart by method.
	 */
	ADDED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitAdded();
		}
	},
	ADDED_DIRECTORY
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitAddedDirectory();
		}
	},
	MODIFIED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitModified();
		}
	},
	DELETED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitDeleted();
		}
	},
	BRANCHED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitBranched();
		}
	},
	INTEGRATED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitIntegrated();
		}
	},
	REVERTED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitReverted();
		}
	},
	/** A file uploaded without version control. */
	UPLOADED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitUploaded();
		}
	},
	INCLUDED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitIncluded();
		}
	},
	INCLUDED_DIRECTORY
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitIncludedDirectory();
		}
	},
	INCLUDED_DIRECTORY_ONLY
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitIncludedDirectoryOnly();
		}
	},
	EXCLUDED
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitExcluded();
		}
	},
	EXCLUDED_DIRECTORY
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitExcludedDirectory();
		}
	},
	/**
	 * The catch-all kind, dispatched to visitUnknown like any other constant.
	 */
	UNKNOWN
	{
		@Override
		public <R> R accept(IChangeTypeVisitor<R> visitor)
		{
			return visitor.visitUnknown();
		}
	};

	/**
	 * Does something different for each kind of change.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IChangeTypeVisitor<R>
	{
		/**
		 * Has one method per constant, in the enum's order, and each accept override calls exactly
		 * one of them.
		 */
		R visitAdded();

		R visitAddedDirectory();

		R visitModified();

		R visitDeleted();

		R visitBranched();

		R visitIntegrated();

		R visitReverted();

		R visitUploaded();

		R visitIncluded();

		R visitIncludedDirectory();

		R visitIncludedDirectoryOnly();

		R visitExcluded();

		R visitExcludedDirectory();

		R visitUnknown();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IChangeTypeVisitor<R> visitor);

	/** The code of the change in the JSON API: its name. */
	public String getStringCode()
	{
		// The code is the constant's name, so renaming a constant changes the JSON value, and
		// valueOf(code) turns a code back into the constant.
		return name();
	}
}
