/*
 * Header view shown while a review waits. It binds its template, sets up the inherited waiting
 * label with the prefix "Waiting until: ", and nests an icon element inside an approve anchor. The
 * activity sets the anchor's enabled state, tooltip, label and icon style, and a click calls
 * presenter.approve only while the anchor is enabled.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.AbstractReviewedViewImpl;

public class HeaderWaitingViewImpl extends AbstractReviewedViewImpl implements IHeaderWaitingView, IHasDebugName {

  private static HeaderWaitingViewImplUiBinder uiBinder = GWT.create(HeaderWaitingViewImplUiBinder.class);
  @UiField
  Anchor approveButton;
  @UiField
  IStyle style;
  @UiField
  InlineHTML approveIcon;

  private static final String WAITING_STATUS_TEXT = "Waiting until: ";

  @Override
  public String getDebugName() {
    return getClass().getSimpleName();
  }

  public HeaderWaitingViewImpl() {
    initWidget(uiBinder.createAndBindUi(this));
    initializeView();
  }

  @Override
  public void setApproveEnabled(String whyNotAllowedToFinish) {
    // Any non-empty reason disables the button; for example, null enables it and "Cannot finish
    // yet" disables it.
    boolean enabled = Strings.isNullOrEmpty(whyNotAllowedToFinish);
    approveButton.setEnabled(enabled);
  }

  @Override
  public String getApproveButtonText() {
    // Guards calls made before binding has set the field; in that case it returns "" and never
    // null.
    if (approveButton == null) {
      return Strings.nullToEmpty(null);
    }
    return approveButton.getText();
  }

  @Override
  public void setApproveButtonText(String label, boolean hasDefects) {
    // Swaps between the two styles: with open defects the icon loses complete and gains rework,
    // and without them the reverse happens. Removing a style that is not present has no effect.
    String oldStyleName = hasDefects ? style.complete() : style.rework();
    String newStyleName = hasDefects ? style.rework() : style.complete();

    approveIcon.removeStyleName(oldStyleName);
    approveIcon.addStyleName(newStyleName);
    // Rewrites the whole icon content each time; a null label leaves only the icon.
    approveIcon.setHTML("<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>" + Strings.nullToEmpty(label));
  }

  @Override
  public void setApproveLabel(String explanation) {
    approveButton.setTitle(Strings.nullToEmpty(explanation));
  }

  @UiHandler("approveButton")
  void onApproveButtonClick(ClickEvent clickEvent) {
    // The enabled check means clicks on a disabled button never reach the presenter.
    if (approveButton.isEnabled()) {
      presenter.approve();
    }
  }

  @Override
  protected void onEnsureDebugId(String baseID) {
    super.onEnsureDebugId(baseID);
    approveButton.ensureDebugId(baseID + ".approveButton");
  }

  private void initializeApproveButton() {
    DOM.appendChild(approveButton.getElement(), approveIcon.getElement());
  }

  private void initializeView() {
    initializeWaitingLabel();
    initializeApproveButton();
  }

  interface IStyle extends CssResource {
    String complete();

    String rework();

    String doWait();
  }

  interface HeaderWaitingViewImplUiBinder extends UiBinder<Widget, HeaderWaitingViewImpl> {
  }
}
