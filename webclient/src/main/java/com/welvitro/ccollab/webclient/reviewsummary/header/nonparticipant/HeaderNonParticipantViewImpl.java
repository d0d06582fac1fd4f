/*
 * Renders one information label telling the user they are not a participant, using the same text
 * as its tooltip. The binder supplies the label. initializeInformationLabel sets its text and
 * title, and the activity calls it each time it starts.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;

public class HeaderNonParticipantViewImpl extends Composite implements IHeaderNonParticipantView, IHasDebugName {
	private static final String INFORMATION_LABEL_TEXT = "You are not a participant in this review";
	private static final String INFORMATION_LABEL_TOOLTIP_TEXT = "You are not a participant in this review";

	private static HeaderNonParticipantViewImplUiBinder uiBinder = GWT.create(HeaderNonParticipantViewImplUiBinder.class);

	@UiField
	InlineLabel informationLabel;

	public HeaderNonParticipantViewImpl() {
		// Only binds the template; the label's text and title are set later by
		// initializeInformationLabel, not here.
		initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	public String getDebugName() {
		return getClass().getSimpleName();
	}

	@Override
	public void initializeInformationLabel() {
		informationLabel.setText(INFORMATION_LABEL_TEXT);
		informationLabel.setTitle(INFORMATION_LABEL_TOOLTIP_TEXT);
	}

	interface HeaderNonParticipantViewImplUiBinder extends UiBinder<Widget, HeaderNonParticipantViewImpl> {
	}


}
