/*
 * Shows the header for a user who is not a participant in the review. start fills the view's
 * information label and then places the view in the panel. The view is injected, so the factory
 * takes no arguments.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.nonparticipant.AbstractNonParticipantActivity;

public class HeaderNonParticipantActivity extends AbstractNonParticipantActivity {

	private final IHeaderNonParticipantView view;

	@Inject
	public HeaderNonParticipantActivity(final IHeaderNonParticipantView view) {
		this.view = view;
	}

	@Override
	public void start(final AcceptsOneWidget panel, final EventBus eventBus) {
		// The label is filled before the view is placed in the panel.
		view.initializeInformationLabel();
		panel.setWidget(view);
	}

	public interface HeaderNonParticipantActivityFactory {
		public HeaderNonParticipantActivity create();
	}
}
