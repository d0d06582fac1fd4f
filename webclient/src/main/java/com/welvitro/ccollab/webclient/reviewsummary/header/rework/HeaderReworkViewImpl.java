/*
 * Renders the header's rework controls from a UiBinder template and places an icon with the text
 * Inspect inside the inherited request-verification button. The icon also carries the tooltip,
 * built from a template around the current defects name. That name starts as the default, and each
 * setDefectsName call with a non-empty value replaces it and rebuilds the tooltip.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.rework;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.rework.ReworkViewImplCommon;
import com.welvitro.ccollab.webclient.reviewsummary.header.utils.HeaderTemplates;

public class HeaderReworkViewImpl extends ReworkViewImplCommon implements IHeaderReworkView {

	private static final String REQUEST_VERIFICATION_BUTTON_TEXT = "Inspect";
	private static final String DEFAULT_DEFECTS_NAME = "defects";
	
	private static HeaderReworkViewImplUiBinder uiBinder = GWT.create(HeaderReworkViewImplUiBinder.class);

	interface HeaderReworkViewImplUiBinder extends UiBinder<Widget, HeaderReworkViewImpl> {
	}

	@UiField
	InlineHTML requestVerificationIcon;
	
	/**
	 * Starts at the default so the tooltip set during construction already has a name before any
	 * setter runs.
	 */
	private String defectsName = DEFAULT_DEFECTS_NAME;

	public HeaderReworkViewImpl() {
		// Binding must come first because it fills the @UiField members that initializeView uses.
		this.initWidget(uiBinder.createAndBindUi(this));
		initializeView();
	}

	@Override
	public void setDefectsName(String defectsName) {
		// Null or empty input leaves both the current name and the tooltip untouched; for example,
		// setDefectsName("") after construction keeps "defects".
		if(Strings.isNullOrEmpty(defectsName)) return;
		
		this.defectsName = defectsName;
		
		setRequestVerificationTooltip();
	}

	@Override
	public String getDebugName() {
		return this.getClass().getSimpleName();
	}
	
	private void initializeView() {
		// Appends the icon's element inside the button element, so the icon markup and its label
		// render as the button's content.
		DOM.appendChild(this.requestVerificationButton.getElement(), this.requestVerificationIcon.getElement());
		this.requestVerificationIcon.setHTML("<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>" + REQUEST_VERIFICATION_BUTTON_TEXT);
		
		setRequestVerificationTooltip();
	}
	
	private void setRequestVerificationTooltip() {
		String tooltip = HeaderTemplates.TEMPLATES.reworkViewTooltip(this.defectsName).asString();
		this.requestVerificationIcon.setTitle(tooltip);
	}
}
