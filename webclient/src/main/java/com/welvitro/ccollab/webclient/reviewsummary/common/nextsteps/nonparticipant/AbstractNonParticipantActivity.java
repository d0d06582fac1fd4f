/*
 * Abstract GWT activity base that adds nothing to AbstractActivity, with no members of its own.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.nonparticipant;

import com.google.gwt.activity.shared.AbstractActivity;

public abstract class AbstractNonParticipantActivity extends AbstractActivity {

}
