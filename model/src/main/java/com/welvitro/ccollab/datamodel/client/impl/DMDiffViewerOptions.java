/*
 * Carries three compare switches and a changed flag between client and server. create sets only
 * the three switches and leaves changed false, so a caller that wants the server to recompute must
 * call setChanged(true) afterwards. isOptionChanged reads that flag and treats missing options as
 * unchanged.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;

/**
 * How the text diff viewer compares lines, as the client sends it with a refresh and the server
 * returns it with a file. The changed flag says that the user changed an option since the last
 * refresh, so that the server must compute the line locators again.
 */
public class DMDiffViewerOptions implements IDiffViewerOptions
{
	private static final long serialVersionUID = 1L;

	private boolean ignoreWhitespaces;
	private boolean ignoreCapitalization;
	private boolean ignoreSequenceNumber;
	private boolean changed;

	/** Options that ignore nothing. */
	public DMDiffViewerOptions()
	{
	}

	/**
	 * Returns a new object on each call. Passing false for all three gives the same result as the
	 * no-argument constructor.
	 */
	public static DMDiffViewerOptions create(boolean ignoreWhitespaces, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber)
	{
		DMDiffViewerOptions options = new DMDiffViewerOptions();
		options.ignoreWhitespaces = ignoreWhitespaces;
		options.ignoreCapitalization = ignoreCapitalization;
		options.ignoreSequenceNumber = ignoreSequenceNumber;
		return options;
	}

	/** True when there are options and the user changed them since the last refresh. */
	public static boolean isOptionChanged(DMDiffViewerOptions options)
	{
		// Null-safe, so a refresh sent without any options reads as no change.
		return options != null && options.changed;
	}

	@Override
	public boolean getIgnoreWhitespaces()
	{
		return ignoreWhitespaces;
	}

	public void setIgnoreWhitespaces(boolean ignoreWhitespaces)
	{
		this.ignoreWhitespaces = ignoreWhitespaces;
	}

	@Override
	public boolean getIgnoreCapitalization()
	{
		return ignoreCapitalization;
	}

	public void setIgnoreCapitalization(boolean ignoreCapitalization)
	{
		this.ignoreCapitalization = ignoreCapitalization;
	}

	@Override
	public boolean getIgnoreSequenceNumber()
	{
		return ignoreSequenceNumber;
	}

	public void setIgnoreSequenceNumber(boolean ignoreSequenceNumber)
	{
		this.ignoreSequenceNumber = ignoreSequenceNumber;
	}

	/**
	 * Only the caller sets this. No switch setter touches it, so editing a switch alone leaves the
	 * flag false.
	 */
	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
}
