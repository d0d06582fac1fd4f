/*
 * Lists the kinds of files and dispatches on them with a visitor that has one method per kind, so
 * choosing a viewer must cover all six.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The kinds of files, each shown by its own diff viewer.
 */
public enum FileType
{
	TEXT
	{
		@Override
		public <R> R accept(IDiffViewerTypeVisitor<R> visitor)
		{
			return visitor.visitText();
		}
	},
	IMAGE
	{
		@Override
		public <R> R accept(IDiffViewerTypeVisitor<R> visitor)
		{
			return visitor.visitImage();
		}
	},
	/** Office documents and PDF files, shown as pages. */
	DOCUMENT
	{
		@Override
		public <R> R accept(IDiffViewerTypeVisitor<R> visitor)
		{
			return visitor.visitDocument();
		}
	},
	SPREADSHEET
	{
		@Override
		public <R> R accept(IDiffViewerTypeVisitor<R> visitor)
		{
			return visitor.visitSpreadsheet();
		}
	},
	/** A web page reviewed by its address. */
	URL
	{
		@Override
		public <R> R accept(IDiffViewerTypeVisitor<R> visitor)
		{
			return visitor.visitUrl();
		}
	},
	/** Any other file, which can only be downloaded. */
	BINARY
	{
		@Override
		public <R> R accept(IDiffViewerTypeVisitor<R> visitor)
		{
			return visitor.visitBinary();
		}
	};

	/**
	 * Does something different for each kind, such as choosing its diff viewer.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IDiffViewerTypeVisitor<R>
	{
		/**
		 * One method per constant, called only by that constant's accept.
		 */
		R visitText();

		R visitImage();

		R visitDocument();

		R visitSpreadsheet();

		R visitUrl();

		R visitBinary();
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IDiffViewerTypeVisitor<R> visitor);
}
