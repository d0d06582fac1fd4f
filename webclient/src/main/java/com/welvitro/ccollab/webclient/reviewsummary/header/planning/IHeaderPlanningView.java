/*
 * Adds nothing to IPlanningViewCommon; it gives HeaderPlanningActivity its own injectable view
 * type.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.planning;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.planning.IPlanningViewCommon;

public interface IHeaderPlanningView extends IPlanningViewCommon {
}
