/*
 * Defines an event with no payload, announcing that editing of the remote system links has
 * finished; dispatch calls the handler's doneEditing with the event.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems;

import com.google.web.bindery.event.shared.Event;

/**
 * An event indicating the user is done editing the Remote System Links
 */
public class DoneEditingRemoteSystemLinksEvent extends Event<DoneEditingRemoteSystemLinksEvent.Handler>
{
    public static final Event.Type<DoneEditingRemoteSystemLinksEvent.Handler> TYPE = new Event.Type<>();

    public Event.Type<DoneEditingRemoteSystemLinksEvent.Handler> getAssociatedType()
    {
        return TYPE;
    }

    protected void dispatch(DoneEditingRemoteSystemLinksEvent.Handler handler)
    {
        handler.doneEditing(this);
    }

    /**
     * Package-private, so handlers can be written only inside this package.
     */
    interface Handler
    {
        void doneEditing(DoneEditingRemoteSystemLinksEvent event);
    }

}
