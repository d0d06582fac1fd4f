package com.aspose.diagram;

class SubscriptionDetails
{
    /**
     * All fields are boxed, so each can be null, which is distinct from 0, empty or false.
     */
    private Long rowId;
    private Long parentId;
    private String label;
    private Double weight;
    private String description;
    private String code;
    /**
     * getActive and getWeight may return null. Unboxing null into a primitive throws
     * NullPointerException.
     */
    private Boolean active;
    
    public Long getRowId()
    {
        return rowId;
    }
    
    public void setRowId(Long rowId)
    {
        this.rowId = rowId;
    }
    
    /// <summary>
    /// Gets or sets the parent id.
    /// </summary>
    /// <value>
    /// The parent id.
    /// </value>
    public Long getParentId()
    {
        return parentId;
    }
    
    /**
     * Sets the parent id.
     *
     * @param parentId the new parent id
     */
    public void setParentId(Long parentId)
    {
        this.parentId = parentId;
    }
    
    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }
    
    /**
     * Sets the label.
     *
     * @param label the new label
     */
    public void setLabel(String label)
    {
        this.label = label;
    }
    
    /**
     * Gets the weight.
     *
     * @return the weight
     */
    public Double getWeight()
    {
        return weight;
    }

    /**
     * Sets the weight.
     *
     * @param weight the new weight
     */
    public void setWeight(Double weight)
    {
        this.weight = weight;
    }
    
    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Sets the description.
     *
     * @param description the new description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    /**
     * Gets the code.
     *
     * @return the code
     */
    public String getCode()
    {
        return code;
    }
    
    /**
     * Sets the code.
     *
     * @param code the new code
     */
    public void setCode(String code)
    {
        this.code = code;
    }
    
    /**
     * Gets the active.
     *
     * @return the active
     */
    public Boolean getActive()
    {
        return active;
    }
    
    /**
     * Sets the active.
     *
     * @param active the new active
     */
    public void setActive(Boolean active)
    {
        this.active = active;
    }
}
