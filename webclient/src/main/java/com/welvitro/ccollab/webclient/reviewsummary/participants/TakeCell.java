/*
 * Action cell for taking a review pool selection. Render draws the take button only on pool rows,
 * and the allowed check comes from the participant's take reason. performAction asks the server to
 * take that pool assignment and then refreshes the model.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

/*package*/ class TakeCell extends AbstractActionCell {
  public TakeCell(final Resources resources, final Style style, final AbstractActionCell.Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context) {
    super(resources.takeImage(), resources.takeDisabledImage(), "Take this Review Pool selection", style.take(), templates, api, errorHandler, context);
  }

  @Override
  public void render(final Cell.Context context, final IReviewParticipant participant, final SafeHtmlBuilder sb) {
    // Rows without a pool group render nothing, leaving the cell empty.
    if (participant.getPoolGroup() == null)
      return;
    super.render(context, participant, sb);
  }

  protected String getWhyNotAllowedToPerformAction(final IReviewParticipant participant) {
    return participant.getWhyNotAllowedToTake();
  }

  protected void performAction(final IReviewParticipant participant) {
    // The pool assignment is identified by review id, pool group GUID and role system name, as in
    // removal. This relies on the row having a pool group, which is the only kind of row render
    // draws a button for.
    api.takeReviewPoolAssignment(participant.getReviewSummary().getReviewId(), participant.getPoolGroup().getGuid(), participant.getRole().getSystemName(), context.refreshAfter(errorHandler.defaultError()));
  }

  interface Style extends CssResource {
    String take();
  }

  interface Resources extends ClientBundle {
    @Source("icon_take_16px.png")
    ImageResource takeImage();

    @Source("icon_take-disabled_16px.png")
    ImageResource takeDisabledImage();
  }
}
