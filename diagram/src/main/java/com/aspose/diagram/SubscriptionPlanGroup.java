package com.aspose.diagram;

import java.util.ArrayList;
import java.util.List;

class SubscriptionPlanGroup
{
    
    /**
     * A boxed Long, so an unset id stays null rather than 0.
     */
    private Long groupId;
    private String groupName;

    /**
     * Never replaced. getPlans returns this same list, so callers add plans through it.
     */
    private List<SubscriptionPricingPlan> plans = new ArrayList<SubscriptionPricingPlan>();
    
    /**
     * Gets the group identifier.
     *
     * @return the group identifier
     */
    public Long getGroupId()
    {
        return groupId;
    }
    
    /**
     * Sets the group identifier.
     *
     * @param groupId the new group identifier
     */
    public void setGroupId(Long groupId)
    {
        this.groupId = groupId;
    }
    
    /**
     * Gets the name of the group.
     *
     * @return the name of the group
     */
    public String getGroupName()
    {
        return groupName;
    }
    
    /**
     * Sets the name of the group.
     *
     * @param groupName the new name of the group
     */
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
    
    /**
     * Gets the plans.
     *
     * @return the plans
     */
    public List<SubscriptionPricingPlan> getPlans()
    {
        return this.plans;
    }
}
