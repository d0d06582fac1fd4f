/*
 * Pairs a server-computed list of line differences with the HTML rendered from them, so the client
 * receives both in one serializable object. H is the single-column or two-column HTML type.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.ArrayList;

import com.welvitro.diffs.Diff;

/**
 * A text diff as the server renders it: the differences between the lines of the two versions and
 * the rendered HTML (one column, or a pair of columns side by side).
 *
 * @param <H> the rendered HTML
 */
public class TextDiff<H extends Serializable> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<Diff> diffs;
	private H html;

	/** For GWT-RPC. */
	protected TextDiff()
	{
	}

	public TextDiff(ArrayList<Diff> diffs, H html)
	{
		this.diffs = diffs;
		this.html = html;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList<Diff> getDiffs()
	{
		return diffs;
	}

	public H getHtml()
	{
		return html;
	}
}
