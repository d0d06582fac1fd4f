/*
 * Read-only view of a checklist on a review: id, title, whether it is mandatory, its items and its
 * custom fields.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * A checklist added to a review.
 */
public interface IReviewChecklist
{
	int getId();

	String getTitle();

	boolean isMandatory();

	List<? extends IChecklistItem> getChecklistItems();

	List<? extends ICustomField> getChecklistCustomFields();
}
