/*
 * Header view for an approved review. It binds its template, sets up the inherited waiting label
 * with the prefix "Finished unless: ", and turns the approve text it receives into a title on the
 * inherited review activity widget.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.AbstractReviewedViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.ApproveButtonTexts;

public class HeaderApprovedViewImpl extends AbstractReviewedViewImpl implements IHeaderApprovedView, IHasDebugName {

  private static HeaderApprovedViewImplUiBinder uiBinder = GWT.create(HeaderApprovedViewImplUiBinder.class);
  private static final String WAITING_STATUS_TEXT = "Finished unless: ";

  @Override
  public String getDebugName() {
    return getClass().getSimpleName();
  }

  public HeaderApprovedViewImpl() {
    initWidget(uiBinder.createAndBindUi(this));
    initializeView();
  }

  @Override
  public void setNotificationText(String buttonText) {
    // Only the send-to-completed and send-to-rework button texts set a title; any other text
    // leaves the previous title in place.
    if (ApproveButtonTexts.SEND_TO_COMPLETED_BUTTON_TEXT.equalsName(buttonText)) {
      reviewActivityViewImpl.setTitle(ApproveButtonTexts.SEND_TO_COMPLETED_NOTIFICATION_TEXT.toString());
    } else if (ApproveButtonTexts.SEND_TO_REWORK_BUTTON_TEXT.equalsName(buttonText)) {
      reviewActivityViewImpl.setTitle(ApproveButtonTexts.SEND_TO_REWORK_NOTIFICATION_TEXT.toString());
    }
  }

  private void initializeView() {
    initializeWaitingLabel();
  }

  @Override
  protected String getWaitingStatusText() {
    return WAITING_STATUS_TEXT;
  }

  interface HeaderApprovedViewImplUiBinder extends UiBinder<Widget, HeaderApprovedViewImpl> {
  }

}
