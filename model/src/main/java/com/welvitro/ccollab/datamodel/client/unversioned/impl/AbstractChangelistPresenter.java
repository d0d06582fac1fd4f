/*
 * Holds the element-id conventions and the column-width value that the server's HTML rendering and
 * the client's changelist code must agree on. Ids are built and parsed only through these static
 * methods, so both sides stay consistent if a prefix changes. ColWidths travels over RPC so that
 * each side sizes the same six columns.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;

/**
 * What the server's rendering of a changelist's file table and the client's changelist view share:
 * the element ids by which the client finds the rows, and the widths of the table's columns.
 * The table body of a file has the id "fileVersion-" followed by the id of the file's latest
 * version; the row of its overall conversation has the id "overallConvo-" followed by that id.
 */
public abstract class AbstractChangelistPresenter
{
	private static final String FILE_TBODY_ID_PREFIX = "fileVersion-";
	private static final String OVERALL_CONVO_TR_ID_PREFIX = "overallConvo-";

	/**
	 * The id of the latest file version that a file's table body stands for; an id of another
	 * form is an {@link IllegalArgumentException}.
	 */
	public static int getLatestFileVersionId(String tbodyId)
	{
		// A null id, or one without the prefix, is rejected before parsing. For example,
		// "fileVersion-42" yields 42, while "overallConvo-42" throws.
		if (tbodyId == null || !tbodyId.startsWith(FILE_TBODY_ID_PREFIX))
			throw new IllegalArgumentException("Not the id of a file's table body: " + tbodyId);
		// Integer.parseInt throws NumberFormatException, itself an IllegalArgumentException, for
		// "fileVersion-" or "fileVersion-x". "fileVersion--5" parses to -5.
		return Integer.parseInt(tbodyId.substring(FILE_TBODY_ID_PREFIX.length()));
	}

	/** The id of the row of the overall conversation of the file with the given latest version. */
	public static String getOverallConvoTrId(int latestVersionId)
	{
		// For example, 42 gives "overallConvo-42".
		return OVERALL_CONVO_TR_ID_PREFIX + latestVersionId;
	}

	/**
	 * The widths (in pixels) of the columns of the materials tables, so that the tables of all
	 * changelists line up. A width of -1 means the width is not known yet.
	 */
	public static class ColWidths implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private int hideFiles;
		private int file;
		private int location;
		private int linesAdded;
		private int linesModified;
		private int linesDeleted;

		/** For GWT-RPC. */
		protected ColWidths()
		{
		}

		/** All columns get the same width. */
		public ColWidths(int width)
		{
			this(width, width, width, width, width, width);
		}

		public ColWidths(int hideFiles, int file, int location, int linesAdded, int linesModified, int linesDeleted)
		{
			this.hideFiles = hideFiles;
			this.file = file;
			this.location = location;
			this.linesAdded = linesAdded;
			this.linesModified = linesModified;
			this.linesDeleted = linesDeleted;
		}

		public int getHideFiles()
		{
			return hideFiles;
		}

		public int getFile()
		{
			return file;
		}

		public int getLocation()
		{
			return location;
		}

		public int getLinesAdded()
		{
			return linesAdded;
		}

		public int getLinesModified()
		{
			return linesModified;
		}

		public int getLinesDeleted()
		{
			return linesDeleted;
		}

		@Override
		public boolean equals(Object obj)
		{
			// instanceof also rejects null and accepts subclasses; only these six widths are
			// compared.
			if (!(obj instanceof ColWidths))
				return false;
			ColWidths other = (ColWidths) obj;
			return hideFiles == other.hideFiles && file == other.file && location == other.location
					&& linesAdded == other.linesAdded && linesModified == other.linesModified
					&& linesDeleted == other.linesDeleted;
		}

		@Override
		public int hashCode()
		{
			// A 31-multiplier hash over the same six fields that equals compares, so equal widths
			// hash equally; int overflow just wraps. ColWidths(1) hashes to 29583456.
			return ((((hideFiles * 31 + file) * 31 + location) * 31 + linesAdded) * 31 + linesModified) * 31 + linesDeleted;
		}
	}
}
