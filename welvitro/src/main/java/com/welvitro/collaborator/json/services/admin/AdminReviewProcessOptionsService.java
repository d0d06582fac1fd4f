/*
 * Reads and replaces the options as one AdminReviewProcessOptions object; edit takes and returns
 * that same type. A separate call returns the values for hiding files by role and phase.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.reviewprocess.AdminReviewProcessOptions;
import com.welvitro.collaborator.json.interfaces.reviewprocess.response.AdminHideFileRolePhaseResponse;

/**
 * Administration of the review process options.
 */
public interface AdminReviewProcessOptionsService {
    AdminReviewProcessOptions getReviewProcessOptions();

    AdminReviewProcessOptions editReviewProcessOptions(AdminReviewProcessOptions options);

    AdminHideFileRolePhaseResponse getHideFileRolePhaseValues();
}
