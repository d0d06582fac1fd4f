/*
 * Contract for review information that a writer fills through setters. Only the review phase can
 * be read back through this type, so code that needs the other values must hold a ReviewInfoImpl,
 * which adds the missing getters.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.request.AccessPolicy;
import com.welvitro.collaborator.json.interfaces.review.request.CustomField;
import java.util.Date;
import java.util.List;

public interface ReviewInfo {
    ReviewPhase getReviewPhase();

    void setReviewPhase(ReviewPhase reviewPhase);

    void setAccessPolicy(AccessPolicy accessPolicy);

    void setChecklistItemCustomFields(List<CustomField> checklistItemCustomFields);

    /**
     * Dates here are java.util.Date, so implementations receive already parsed values, unlike the
     * string dates in ReviewGeneralInfo.
     */
    void setCreationDate(Date creationDate);

    void setCustomFields(List<CustomField> customFields);

    void setDeadline(Date deadline);

    void setDisplayText(String displayText);

    void setGroupGuid(String groupGuid);

    void setInternalCustomFields(List<CustomField> internalCustomFields);

    void setLastActivity(Date lastActivity);

    void setParticipantCustomFields(List<CustomField> participantCustomFields);

    void setReviewId(Integer reviewId);

    void setTemplateName(String templateName);

    void setTitle(String title);
}
