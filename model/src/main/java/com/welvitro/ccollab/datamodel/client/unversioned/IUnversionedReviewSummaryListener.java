/*
 * One callback, fired with the summary and its new column widths when the widths of the materials
 * tables change.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter.ColWidths;

/**
 * Told of changes that only the unversioned review summary has.
 */
public interface IUnversionedReviewSummaryListener
{
	void materialsColWidthsChanged(IUnversionedReviewSummary reviewSummary, ColWidths materialsColWidths);
}
