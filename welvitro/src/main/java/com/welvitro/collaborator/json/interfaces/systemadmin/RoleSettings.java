/*
 * Carries a role's settings as nullable properties: an id and names, a description, whether the
 * role must sign, and lower and upper counts for the role within a review. Every field has a plain
 * getter and setter and nothing checks the values, so a minimum above the maximum passes through
 * unchanged.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

public class RoleSettings {
    private String description;
    private Integer id;
    private Integer maximumAllowedInReview;
    private Integer minimumRequiredInReview;
    private String name;
    /**
     * Boxed, so null stands for an unset value; unboxing it to boolean throws
     * NullPointerException.
     */
    private Boolean requiredToSign;
    private String systemName;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getMaximumAllowedInReview() {
        return maximumAllowedInReview;
    }

    public void setMaximumAllowedInReview(Integer maximumAllowedInReview) {
        this.maximumAllowedInReview = maximumAllowedInReview;
    }

    public Integer getMinimumRequiredInReview() {
        return minimumRequiredInReview;
    }

    public void setMinimumRequiredInReview(Integer minimumRequiredInReview) {
        this.minimumRequiredInReview = minimumRequiredInReview;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getRequiredToSign() {
        return requiredToSign;
    }

    public void setRequiredToSign(Boolean requiredToSign) {
        this.requiredToSign = requiredToSign;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
