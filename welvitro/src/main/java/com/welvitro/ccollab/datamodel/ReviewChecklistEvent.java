/*
 * Holds one immutable entry of a review checklist's history, built by the engine. It gives the
 * item's text, a display string for the item's state after the event and the actor, whom it looks
 * up through the engine on each call rather than keeping.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

/**
 * A check or uncheck of an item of a review's checklist (table reviewchecklistevent, see
 * Engine.getReviewChecklistEvents): the item's text, its state after it, who did it and when.
 */
public class ReviewChecklistEvent
{
    private final Engine engine;
    private final String checklistItemTitle;
    private final boolean wasChecked;
    private final int actorId;
    private final Date dateModified;

    ReviewChecklistEvent( Engine engine, String checklistItemTitle, boolean wasChecked, int actorId, Date dateModified )
    {
        this.engine = engine;
        this.checklistItemTitle = checklistItemTitle;
        this.wasChecked = wasChecked;
        this.actorId = actorId;
        this.dateModified = dateModified;
    }

    public String getChecklistItemTitle()
    {
        return checklistItemTitle;
    }

    /** How reports show the item's state after the event (as ReviewChecklistItem.isCheckedDisplay). */
    public String getWasCheckedDisplay()
    {
        return wasChecked ? "Checked" : "Unchecked";
    }

    public User getActor()
    {
        // Only the actor's id is kept, so each call asks the engine for the user again.
        return engine.loadEngineObjectById( User.class, actorId );
    }

    public Date getDateModified()
    {
        return dateModified;
    }
}
