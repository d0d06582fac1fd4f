/*
 * Declares the lookups and actions for reviews tied to SCM changes. TFS lookups have their own
 * request and response types. SVN lookups have their own request but the shared
 * TriggerReviewsByIdResponse. findReviews and updateChangelist both take a
 * TriggerFindReviewsByIdRequest while returning different responses.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.triggers.request.SVNTriggerReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TFSTriggerReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TriggerCreateReviewRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TriggerFindReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.response.TFSTriggerReviewsByIdResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerCreateReviewResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerReviewsByIdResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerUpdateChangesResponse;

/**
 * Commands called by SCM hook scripts to find, check and create reviews.
 */
public interface TriggerService {
    TFSTriggerReviewsByIdResponse findTFSReviewsById(TFSTriggerReviewsByIdRequest request);

    TriggerReviewsByIdResponse findSVNReviewsById(SVNTriggerReviewsByIdRequest request);

    TriggerReviewsByIdResponse findReviews(TriggerFindReviewsByIdRequest request);

    /**
     * Takes the same request type as findReviews, so one request object can be sent to both, but
     * the result is a TriggerUpdateChangesResponse rather than a TriggerReviewsByIdResponse.
     */
    TriggerUpdateChangesResponse updateChangelist(TriggerFindReviewsByIdRequest request);

    TriggerCreateReviewResponse createReview(TriggerCreateReviewRequest request);
}
