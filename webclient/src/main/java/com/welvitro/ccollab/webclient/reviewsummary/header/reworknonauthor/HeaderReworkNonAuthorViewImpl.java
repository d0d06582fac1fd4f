/*
 * Shows a fixed status label for the rework phase, with a tooltip built from a template around the
 * author and defects names. Both names start null. initializeView fills them with defaults, writes
 * the label text and tooltip, and sets up the inherited waiting label. Each setter later stores
 * its value, or the default when that value is empty, and rebuilds the tooltip.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.AbstractReviewedViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.utils.HeaderTemplates;

public class HeaderReworkNonAuthorViewImpl extends AbstractReviewedViewImpl implements IHeaderReworkNonAuthorView,
		IHasDebugName {

	interface HeaderReworkNonAuthorViewImplUiBinder extends UiBinder<Widget, HeaderReworkNonAuthorViewImpl> {
	}

	private static HeaderReworkNonAuthorViewImplUiBinder uiBinder = GWT
			.create(HeaderReworkNonAuthorViewImplUiBinder.class);

	private static final String CURRENT_STATUS_TEXT = "Completing the rework phase";

	private static final String DEFAULT_AUTHOR_TEXT = "author";
	private static final String DEFAULT_DEFECTS_TEXT = "defects";

	@UiField
	InlineLabel currentState;

	/**
	 * Null until initializeView runs; after that it is never null or empty, because every
	 * assignment path substitutes the default.
	 */
	private String author;
	private String defects;

	// Template Methods

	public HeaderReworkNonAuthorViewImpl() {
		initWidget(uiBinder.createAndBindUi(this));
		initializeView();
	}

	@Override
	public String getDebugName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void setAuthorLabelText(String authorText) {
		// Example: setAuthorLabelText(null) stores "author" and setAuthorLabelText("Owner") stores
		// "Owner"; in both cases the tooltip is rebuilt with the current defects name.
		if (Strings.isNullOrEmpty(authorText))
			author = DEFAULT_AUTHOR_TEXT;
		else
			author = authorText;
		updateTooltip();
	}

	@Override
	public void setDefectsLabelText(String defectsText) {
		if (Strings.isNullOrEmpty(defectsText))
			defects = DEFAULT_DEFECTS_TEXT;
		else
			defects = defectsText;
		// When this runs after setAuthorLabelText, as in the activity constructor, this second
		// rebuild is the first that includes both supplied names.
		updateTooltip();
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);

		// Example: a base ID of "header" gives the label the debug ID "header.currentState".
		currentState.ensureDebugId(baseID + ".currentState");

	}

	// Private Methods

	private void initializeView() {
		// These checks only matter during the constructor call, when both fields are still null.
		if (Strings.isNullOrEmpty(author))
			author = DEFAULT_AUTHOR_TEXT;

		if (Strings.isNullOrEmpty(defects))
			defects = DEFAULT_DEFECTS_TEXT;
		
		String tooltip = HeaderTemplates.TEMPLATES.reworkNonAuthorViewTooltip(author, defects).asString();

		setCurrentState(CURRENT_STATUS_TEXT, tooltip);
		initializeWaitingLabel();
	}

	// Refreshes the tooltip after the author or defects label changes
	private void updateTooltip() {
		String tooltip = HeaderTemplates.TEMPLATES.reworkNonAuthorViewTooltip(author, defects).asString();
		currentState.setTitle(Strings.nullToEmpty(tooltip));
	}

	private void setCurrentState(String text, String tooltip) {
		// nullToEmpty keeps a null text or tooltip from reaching the widget setters.
		currentState.setText(Strings.nullToEmpty(text));
		currentState.setTitle(Strings.nullToEmpty(tooltip));
	}
}
