/*
 * Joins the review summary and unversioned conversation provider contracts and adds the materials,
 * defect log, remote system items and the column widths of the materials tables, with listener
 * registration for changes to those widths.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter.ColWidths;

/**
 * A review summary as the unversioned client model has it.
 */
public interface IUnversionedReviewSummary extends IReviewSummary, IUnversionedConversationProvider
{
	List<? extends IScmMaterials> getMaterials();

	List<? extends IDefectLogEntry> getDefectLog();

	/**
	 * This is the only concrete ArrayList among these collections, so implementations must return
	 * that exact type.
	 */
	ArrayList<? extends IRemoteSystemItem> getRemoteSystemItems();

	/** The widths of the columns of the materials tables. */
	ColWidths getMaterialsColWidths();

	void addUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener);

	void removeUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener);
}
