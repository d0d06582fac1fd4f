/*
 * Extends the common non-participant view with one call that fills in the information label before
 * display.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.nonparticipant.INonParticipantViewCommon;

public interface IHeaderNonParticipantView extends INonParticipantViewCommon {
	public void initializeInformationLabel();
}
