/*
 * Holds the data about moving a review forward: its phase, the author role flag and name,
 * signature need and status, an explanation text, and reasons that block annotating, finishing or
 * waiting. All fields are settable, start null, and are never checked against each other.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import java.util.Map;

public class ReviewMovingOn {
    /**
     * authorRole and needsSignatures are boxed Booleans, so null is possible and unboxing it
     * throws NullPointerException. No code here keeps authorRole consistent with authorRoleName.
     */
    private Boolean authorRole;
    private String authorRoleName;
    private String explanation;
    private Boolean needsSignatures;
    private ReviewPhase phase;
    private String signatureStatus;
    private String whyNotAllowedToAnnotate;
    /**
     * The annotate reason is a single string, but the finish and wait reasons are string-to-string
     * maps. Whoever fills the maps decides what the keys mean. Each map is stored and returned by
     * reference, so an entry put through the getter changes this object.
     */
    private Map<String, String> whyNotAllowedToFinish;
    private Map<String, String> whyNotAllowedToWait;

    public Boolean getAuthorRole() {
        return authorRole;
    }

    public void setAuthorRole(Boolean authorRole) {
        this.authorRole = authorRole;
    }

    public String getAuthorRoleName() {
        return authorRoleName;
    }

    public void setAuthorRoleName(String authorRoleName) {
        this.authorRoleName = authorRoleName;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public Boolean getNeedsSignatures() {
        return needsSignatures;
    }

    public void setNeedsSignatures(Boolean needsSignatures) {
        this.needsSignatures = needsSignatures;
    }

    public ReviewPhase getPhase() {
        return phase;
    }

    public void setPhase(ReviewPhase phase) {
        this.phase = phase;
    }

    public String getSignatureStatus() {
        return signatureStatus;
    }

    public void setSignatureStatus(String signatureStatus) {
        this.signatureStatus = signatureStatus;
    }

    public String getWhyNotAllowedToAnnotate() {
        return whyNotAllowedToAnnotate;
    }

    public void setWhyNotAllowedToAnnotate(String whyNotAllowedToAnnotate) {
        this.whyNotAllowedToAnnotate = whyNotAllowedToAnnotate;
    }

    public Map<String, String> getWhyNotAllowedToFinish() {
        return whyNotAllowedToFinish;
    }

    public void setWhyNotAllowedToFinish(Map<String, String> whyNotAllowedToFinish) {
        this.whyNotAllowedToFinish = whyNotAllowedToFinish;
    }

    public Map<String, String> getWhyNotAllowedToWait() {
        return whyNotAllowedToWait;
    }

    public void setWhyNotAllowedToWait(Map<String, String> whyNotAllowedToWait) {
        this.whyNotAllowedToWait = whyNotAllowedToWait;
    }
}
