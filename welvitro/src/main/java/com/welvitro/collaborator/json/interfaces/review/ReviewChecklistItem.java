/*
 * Describes one checklist entry: its id, owning review id, user info, checked state, custom field
 * values, modification date text and title, all held as nullable fields with plain getters and
 * setters.
 */
package com.welvitro.collaborator.json.interfaces.review;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import java.util.List;

public class ReviewChecklistItem {
    private Integer id;
    private Integer reviewId;
    private UserInfo userInfo;
    private Boolean checked;
    private List<CustomFieldSettingsTarget> customFieldValue;
    /**
     * Kept as text exactly as set, with no date parsing or format check.
     */
    private String dateModified;
    private String title;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Jackson only auto-detects is-prefixed getters for primitive boolean, so this annotation is
     * what exposes the Boolean wrapper under the name checked; removing it drops the property from
     * serialization.
     */
    @JsonProperty("checked")
    public Boolean isChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public List<CustomFieldSettingsTarget> getCustomFieldValue() {
        return customFieldValue;
    }

    public void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue) {
        this.customFieldValue = customFieldValue;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
