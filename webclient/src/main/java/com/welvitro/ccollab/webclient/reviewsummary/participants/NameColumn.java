/*
 * Sortable text column that shows a participant's display name, or "(Unassigned)" when the
 * participant has no user, styled by the given CSS name.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.cell.client.TextCell;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.cellview.client.Column;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;

class NameColumn extends Column<IReviewParticipant, String>
{
	interface Style extends CssResource
	{
		String name();
	}

	/**
	 * Public so that other code can recognise or match the placeholder shown for participants
	 * without a user.
	 */
	public static final String UNASSIGNED = "(Unassigned)";

	public NameColumn(Style style)
	{
		super(new TextCell());
		setSortable(true);
		setCellStyleNames(style.name());
	}

	@Override
	public String getValue(IReviewParticipant participant)
	{
		IContributor user = participant.getUser();
		if (user == null)
		{
			return UNASSIGNED;
		}
		return user.getDisplayName();
	}
}
