/*
 * Renders the inspecting header's approve and wait buttons by placing icon spans, built in code,
 * inside buttons inherited from the common inspecting view. setApproveButtonText swaps between two
 * style classes according to the defect state and sets the label and tooltip. enableWaitButton
 * toggles the wait button and sets its tooltip. Both fall back to default tooltips when given null
 * or empty text.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.inspecting;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.inspecting.InspectingViewImplCommon;

public class HeaderInspectingViewImpl extends InspectingViewImplCommon implements IHeaderInspectingView {
	private static final String FA_CLOCK_ICON = "<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-clock\"></i>";
	private static final String WAIT_BUTTON_TEXT = "Wait";
	private static final String DEFAULT_WAIT_BUTTON_TOOLTIP = "Wait to approve changes and be notified when certain actions occur.";

	private static HeaderInspectingImplUiBinder uiBinder = GWT.create(HeaderInspectingImplUiBinder.class);

	@UiField
	IStyle style;
	@UiField
	InlineHTML completeIcon;
	@UiField
	InlineHTML waitIcon;

	public HeaderInspectingViewImpl() {
		initWidget(uiBinder.createAndBindUi(this));
		initializeButtons();
	}

	@Override
	public String getDebugName() {
		return getClass().getSimpleName();
	}

	@Override
	public void setApproveButtonText(final String label, final boolean hasDefects, final String description) {
		// With defects the icon loses the complete class and gains rework, and without defects the
		// reverse. After any call, exactly one of the two classes remains.
		final String oldStyleName = hasDefects ? style.complete() : style.rework();
		final String newStyleName = hasDefects ? style.rework() : style.complete();
		// A null or empty description falls back to the same tooltip set at construction.
		final String tooltip = Strings.isNullOrEmpty(description) ? "If you click 'Complete', you are accepting the changes as-is." : description;

		completeIcon.removeStyleName(oldStyleName);
		completeIcon.addStyleName(newStyleName);
		// The whole markup is replaced, so the icon tag is rebuilt in front of the new label on
		// each call.
		completeIcon.setHTML("<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>" + label);
		completeIcon.setTitle(tooltip);
	}

	@Override
	public void enableWaitButton(final boolean enable, final String title) {
		waitButton.setEnabled(enable);
		// A null or empty title restores the default tooltip, which is set on the icon span inside
		// the button.
		waitIcon.setTitle(Strings.isNullOrEmpty(title) ? DEFAULT_WAIT_BUTTON_TOOLTIP : title);
	}

	private void initializeButtons() {
		initializeApproveButton();
		initializeWaitButton();
	}

	private void initializeApproveButton() {
		// approveButton and waitButton come from the common base; each gets its icon span appended
		// as a child.
		DOM.appendChild(approveButton.getElement(), completeIcon.getElement());
		// Starting label and tooltip, shown until setApproveButtonText is first called.
		completeIcon.setHTML("<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>Complete");
		completeIcon.setTitle("If you click 'Complete', you are accepting the changes as-is.");
	}

	private void initializeWaitButton() {
		DOM.appendChild(waitButton.getElement(), waitIcon.getElement());
		// The doWait class is added only here, at construction.
		waitIcon.addStyleName(style.doWait());
		waitIcon.setHTML(FA_CLOCK_ICON + WAIT_BUTTON_TEXT);
		waitIcon.setTitle(DEFAULT_WAIT_BUTTON_TOOLTIP);
	}

	interface HeaderInspectingImplUiBinder extends UiBinder<Widget, HeaderInspectingViewImpl> {
	}

	interface IStyle extends CssResource {
		String complete();

		String rework();

		String doWait();
	}
}
