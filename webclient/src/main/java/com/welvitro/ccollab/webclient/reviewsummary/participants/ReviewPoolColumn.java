/*
 * Sortable text column showing the title of the pool group a participant came from, or an empty
 * string for participants with no pool group.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.cellview.client.Column;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;

class ReviewPoolColumn extends Column<IReviewParticipant, String> {
  public ReviewPoolColumn(final Style style) {
    super((Cell) new TextCell());
    setSortable(true);
    setCellStyleNames(style.reviewPool());
  }

  @Override
  public String getValue(final IReviewParticipant participant) {
    // Non-pool participants get "" rather than null, so the text cell renders blank.
    return participant.getPoolGroup() == null ? "" : participant.getPoolGroup().getTitle();
  }

  interface Style extends CssResource {
    String reviewPool();
  }
}
