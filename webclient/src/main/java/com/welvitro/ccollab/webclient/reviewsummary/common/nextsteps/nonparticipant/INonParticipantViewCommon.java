/*
 * Marker view interface that combines a GWT widget with a debug name and adds no methods.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.nonparticipant;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;

public interface INonParticipantViewCommon extends IsWidget, IHasDebugName {
}
