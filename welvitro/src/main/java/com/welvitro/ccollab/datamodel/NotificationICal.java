/*
 * Holds the event of a calendar notification, which Jackson maps to and from the JSON in that
 * notification's plain body. The annotations bind the private fields directly, so the class needs
 * no setters, and the getters return the stored collections themselves.
 */
package com.welvitro.ccollab.datamodel;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A meeting invitation carried as JSON in the plain-text body of a calendar notification: when,
 * where, and whom to invite (users by id, others by address).
 */
public class NotificationICal
{
    @JsonProperty
    private Date startDate;

    /** null for an all-day event. */
    @JsonProperty
    private Date endDate;

    @JsonProperty
    private String location;

    /**
     * Both collections start empty, so an object created without these keys still has lists to
     * iterate.
     */
    @JsonProperty
    private Collection<Integer> userIds = new ArrayList<Integer>();

    @JsonProperty
    private Collection<String> ccList = new ArrayList<String>();

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public String getLocation()
    {
        return location;
    }

    public Collection<Integer> getUserIds()
    {
        return userIds;
    }

    public Collection<String> getCcList()
    {
        return ccList;
    }
}
