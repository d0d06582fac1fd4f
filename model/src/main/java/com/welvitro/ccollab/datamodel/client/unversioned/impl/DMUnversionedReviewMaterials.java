/*
 * Carries a review's materials from the server on their own: the materials per version control
 * system that the base class keeps, the conversations on files keyed by id, the column widths of
 * the materials tables, and the settings for hiding files; the review summary's updateFiles reads
 * all of it.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.HashMap;

import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter.ColWidths;

/**
 * The materials of a review, which the client loads apart from the rest of the review summary:
 * the materials of each version control system (by id), the conversations on the files (by id),
 * the widths of the materials tables, and whether the user may hide files (and how many are
 * hidden).
 */
public class DMUnversionedReviewMaterials extends DMReviewMaterials
{
	private static final long serialVersionUID = 1L;

	private HashMap<Integer, DMConversation> fileConversations;
	private ColWidths colWidths;
	private boolean allowHideFiles;
	private int hidedFilesCount;

	/** For GWT-RPC. */
	protected DMUnversionedReviewMaterials()
	{
	}

	/** Materials without files that can be hidden. */
	public DMUnversionedReviewMaterials(HashMap<Integer, DMScmMaterials> materials,
			HashMap<Integer, DMConversation> fileConversations, ColWidths colWidths)
	{
		// Passes false and 0, so these materials allow no hiding and report no hidden files.
		this(materials, fileConversations, colWidths, false, 0);
	}

	public DMUnversionedReviewMaterials(HashMap<Integer, DMScmMaterials> materials,
			HashMap<Integer, DMConversation> fileConversations, ColWidths colWidths, boolean allowHideFiles,
			int hidedFilesCount)
	{
		super(materials);
		// The map is kept as passed, not copied; the summary's updateFrom removes entries from it
		// in place.
		this.fileConversations = fileConversations;
		this.colWidths = colWidths;
		this.allowHideFiles = allowHideFiles;
		this.hidedFilesCount = hidedFilesCount;
	}

	public HashMap<Integer, DMConversation> getFileConversations()
	{
		return fileConversations;
	}

	public ColWidths getColWidths()
	{
		return colWidths;
	}

	public boolean isAllowHideFiles()
	{
		return allowHideFiles;
	}

	public int getHidedFilesCount()
	{
		return hidedFilesCount;
	}
}
