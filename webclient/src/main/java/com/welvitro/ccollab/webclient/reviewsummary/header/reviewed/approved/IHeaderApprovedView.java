/*
 * Adds nothing to IApprovedViewCommon; it gives HeaderApprovedActivity its own injectable view
 * type.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.approved.IApprovedViewCommon;

public interface IHeaderApprovedView extends IApprovedViewCommon {
}
