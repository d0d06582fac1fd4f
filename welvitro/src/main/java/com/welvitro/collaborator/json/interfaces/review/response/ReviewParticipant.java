/*
 * Describes one participant entry of a review: the user, their role, display name, optional pool
 * group, assignment and signature states, custom field values, and strings for blocked actions on
 * that participant. It is a plain mutable holder, and ReviewSummary keeps a list of these. Nothing
 * here checks that user, role or poolGroup are present, so readers must handle null for each.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.group.response.GroupDescription;
import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.collaborator.json.interfaces.systemadmin.RoleSettings;
import java.util.List;

public class ReviewParticipant {
    /**
     * assignmentState and signatureStatus are free strings rather than enums. Any value, including
     * null or empty, is stored as given, so callers must compare against the exact text they
     * expect.
     */
    private String assignmentState;
    private List<CustomFieldSettingsTarget> customFieldValue;
    private String displayName;
    /**
     * poolGroup reuses the GroupDescription type that ReviewGeneralInfo keeps in its group field.
     * Nothing here requires it to be set, so readers must handle null.
     */
    private GroupDescription poolGroup;
    private RoleSettings role;
    private String signatureStatus;
    private Contributor user;
    /**
     * The five whyNotAllowedTo strings are independent of each other and of role. Changing the
     * role through setRole leaves them as they were, so a caller that updates one must update the
     * others itself.
     */
    private String whyNotAllowedToAccess;
    private String whyNotAllowedToChangeRole;
    private String whyNotAllowedToPoke;
    private String whyNotAllowedToRemove;
    private String whyNotAllowedToTake;

    public String getAssignmentState() {
        return assignmentState;
    }

    public void setAssignmentState(String assignmentState) {
        this.assignmentState = assignmentState;
    }

    public List<CustomFieldSettingsTarget> getCustomFieldValue() {
        return customFieldValue;
    }

    public void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue) {
        this.customFieldValue = customFieldValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public GroupDescription getPoolGroup() {
        return poolGroup;
    }

    public void setPoolGroup(GroupDescription poolGroup) {
        this.poolGroup = poolGroup;
    }

    public RoleSettings getRole() {
        return role;
    }

    public void setRole(RoleSettings role) {
        this.role = role;
    }

    public String getSignatureStatus() {
        return signatureStatus;
    }

    public void setSignatureStatus(String signatureStatus) {
        this.signatureStatus = signatureStatus;
    }

    public Contributor getUser() {
        return user;
    }

    public void setUser(Contributor user) {
        this.user = user;
    }

    public String getWhyNotAllowedToAccess() {
        return whyNotAllowedToAccess;
    }

    public void setWhyNotAllowedToAccess(String whyNotAllowedToAccess) {
        this.whyNotAllowedToAccess = whyNotAllowedToAccess;
    }

    public String getWhyNotAllowedToChangeRole() {
        return whyNotAllowedToChangeRole;
    }

    public void setWhyNotAllowedToChangeRole(String whyNotAllowedToChangeRole) {
        this.whyNotAllowedToChangeRole = whyNotAllowedToChangeRole;
    }

    public String getWhyNotAllowedToPoke() {
        return whyNotAllowedToPoke;
    }

    public void setWhyNotAllowedToPoke(String whyNotAllowedToPoke) {
        this.whyNotAllowedToPoke = whyNotAllowedToPoke;
    }

    public String getWhyNotAllowedToRemove() {
        return whyNotAllowedToRemove;
    }

    public void setWhyNotAllowedToRemove(String whyNotAllowedToRemove) {
        this.whyNotAllowedToRemove = whyNotAllowedToRemove;
    }

    public String getWhyNotAllowedToTake() {
        return whyNotAllowedToTake;
    }

    public void setWhyNotAllowedToTake(String whyNotAllowedToTake) {
        this.whyNotAllowedToTake = whyNotAllowedToTake;
    }
}
