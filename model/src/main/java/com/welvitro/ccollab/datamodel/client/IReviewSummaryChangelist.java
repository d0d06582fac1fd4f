/*
 * One changelist under an IScmMaterials: name, description, date, files and authors, with its
 * commits as IReviewSummaryChange records. Because its ids form a set, one entry can stand for
 * several consolidated changelists; listeners follow changes.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

/**
 * A changelist (or commit) in the materials of a review.
 */
public interface IReviewSummaryChangelist
{
	/** The ids of the changelists that this one stands for (more than one when they are consolidated). */
	Set<Integer> getIds();

	String getName();

	String getDescription();

	Date getDate();

	ArrayList<? extends IReviewSummaryFile> getFiles();

	IScmMaterials getScmMaterials();

	ArrayList<String> getAuthors();

	List<IReviewSummaryChange> getChanges();

	void addChangelistListener(IReviewSummaryChangelistListener listener);

	void removeChangelistListener(IReviewSummaryChangelistListener listener);
}
