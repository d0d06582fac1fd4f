/*
 * Builds the header's annotating view from its UiBinder template and reuses the shared annotating
 * view behaviour. It then turns the inherited begin-review button into an Inspect button with an
 * icon and text. The template must be bound before the button is set up, because binding is what
 * fills both the button and the icon field.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.annotating;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.annotating.AnnotatingViewImplCommon;

public class HeaderAnnotatingViewImpl extends AnnotatingViewImplCommon implements IHeaderAnnotatingView
{

   private static HeaderAnnotatingViewImplUiBinder ourUiBinder = GWT.create(HeaderAnnotatingViewImplUiBinder.class);

   interface HeaderAnnotatingViewImplUiBinder extends UiBinder<Widget, HeaderAnnotatingViewImpl> {
   }

   @UiField InlineHTML inspectIcon;

   private static final String INSPECT_BUTTON_TEXT = "Inspect";

   public HeaderAnnotatingViewImpl() {
      initWidget(ourUiBinder.createAndBindUi(this));
      initializeButtons();
   }

   @Override public String getDebugName()
   {
      return getClass().getSimpleName();
   }

   private void initializeButtons() {
      initializeBeginReviewButton();
   }

   private void initializeBeginReviewButton() {
      // Moves the template's icon element inside the button's element, so the icon and its label
      // render as the button's content.
      DOM.appendChild(beginReviewButton.getElement(), inspectIcon.getElement());
      inspectIcon.setHTML("<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>" + INSPECT_BUTTON_TEXT);
   }
}
