package com.welvitro.ccollab.datamodel;

import java.util.Date;

/**
 * A message to one user, to the members of a group's review pool (when no user is given) or to
 * the global notification list (when neither is given): its title, body as plain text and HTML,
 * a link, further addresses to copy and whether it is a calendar invitation (the plain body then
 * holds the event as NotificationICal JSON).
 */
public class Notification
{
    private final Engine engine;
    private final Date creationDate = new Date();
    private final User creator;
    private final User user;
    private final GroupDescription group;
    private final Review review;
    private final String title;
    private final String bodyPlainText;
    private final String bodyHtml;
    private final String url;
    private final String ccList;
    private final boolean calendar;

    /** ccList: addresses separated by ";", null for none. */
    public Notification( Engine engine, User creator, User user, GroupDescription group, Review review, String title, String bodyPlainText,
                         String bodyHtml, String url, String ccList, boolean calendar )
    {
        this.engine = engine;
        this.creator = creator;
        this.user = user;
        this.group = group;
        this.review = review;
        this.title = title;
        this.bodyPlainText = bodyPlainText;
        this.bodyHtml = bodyHtml;
        this.url = url;
        this.ccList = ccList;
        this.calendar = calendar;
    }

    public Engine getEngine()
    {
        return engine;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    /** Who caused the notification, null for the server itself. */
    public User getCreator()
    {
        return creator;
    }

    public User getUser()
    {
        return user;
    }

    public GroupDescription getGroup()
    {
        return group;
    }

    public Review getReview()
    {
        return review;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBodyPlainText()
    {
        return bodyPlainText;
    }

    public String getBodyHtml()
    {
        return bodyHtml;
    }

    public String getUrl()
    {
        return url;
    }

    public String getCcList()
    {
        return ccList;
    }

    public boolean isCalendar()
    {
        return calendar;
    }
}
