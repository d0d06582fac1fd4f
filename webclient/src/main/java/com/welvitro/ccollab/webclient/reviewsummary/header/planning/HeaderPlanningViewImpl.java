/*
 * Builds the header planning view from its UiBinder template, then places icon-and-label content
 * inside the inherited begin-review and start-annotating buttons. The constructor must call
 * createAndBindUi before initializeButtons, because the @UiField icons are filled in only by that
 * binding.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.planning;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.planning.PlanningViewImplCommon;

public class HeaderPlanningViewImpl extends PlanningViewImplCommon implements IHeaderPlanningView {

  /**
   * All instances share one generated binder, created through GWT deferred binding.
   */
  private static PlanningViewImplUiBinder uiBinder = GWT.create(PlanningViewImplUiBinder.class);
  private static final String INSPECT_BUTTON_TEXT = "Inspect";
  private static final String ANNOTATE_BUTTON_TEXT = "Annotate";

  @UiField
  InlineHTML inspectIcon;
  @UiField
  InlineHTML annotateIcon;

  public HeaderPlanningViewImpl() {
    initWidget(uiBinder.createAndBindUi(this));
    initializeButtons();
  }

  @Override
  public String getDebugName() {
    return getClass().getSimpleName();
  }

  private void initializeButtons() {
    initializeBeginReviewButton();
    initializeStartAnnotatingButton();
  }

  private void initializeStartAnnotatingButton() {
    // Moving the icon element inside the button's element makes the icon's HTML the visible
    // content of the button, so the button shows the icon followed by the label text.
    DOM.appendChild(startAnnotatingButton.getElement(), annotateIcon.getElement());
    annotateIcon.setHTML("<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>" + ANNOTATE_BUTTON_TEXT);
  }

  private void initializeBeginReviewButton() {
    DOM.appendChild(beginReviewButton.getElement(), inspectIcon.getElement());
    inspectIcon.setHTML("<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>" + INSPECT_BUTTON_TEXT);
  }

  interface PlanningViewImplUiBinder extends UiBinder<Widget, HeaderPlanningViewImpl> {
  }
}
