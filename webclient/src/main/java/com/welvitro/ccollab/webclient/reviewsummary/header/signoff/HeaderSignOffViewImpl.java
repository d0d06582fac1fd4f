/*
 * Builds the header sign-off view from a UiBinder template, puts an icon inside each of the
 * inherited sign and decline buttons, and ignores text changes for those buttons.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.signoff;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.signoff.SignOffViewImplCommon;

public class HeaderSignOffViewImpl extends SignOffViewImplCommon implements IHeaderSignOffView {

	private static HeaderSignOffViewImplUiBinder uiBinder = GWT.create(HeaderSignOffViewImplUiBinder.class);

	interface HeaderSignOffViewImplUiBinder extends UiBinder<Widget, HeaderSignOffViewImpl> {
	}

	@UiField
	InlineHTML signIcon;

	@UiField
	InlineHTML declineIcon;

	public HeaderSignOffViewImpl() {
		// Must run before the appends, because binding fills the icon fields used below.
		this.initWidget(uiBinder.createAndBindUi(this));

		DOM.appendChild(this.signButton.getElement(), this.signIcon.getElement());
		DOM.appendChild(this.declineButton.getElement(), this.declineIcon.getElement());
	}

	@Override
	public void setSignText(String text) {
		// Do nothing
	}

	@Override
	public void setDeclineText(String text) {
		// Do nothing
	}

	@Override
	public String getDebugName() {
		return this.getClass().getSimpleName();
	}
}
