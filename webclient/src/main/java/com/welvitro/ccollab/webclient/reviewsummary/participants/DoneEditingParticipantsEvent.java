/*
 * A GWT event that carries no data and tells handlers registered under TYPE that participant
 * editing is done.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the user is done adding participants, so the participants section leaves its edit
 * mode.
 */
public class DoneEditingParticipantsEvent extends GwtEvent<DoneEditingParticipantsEvent.Handler> {

    /**
     * Handlers are registered under this one shared instance, and every fired event reports it as
     * its type.
     */
    public static final Type<Handler> TYPE = new Type<Handler>();

    public interface Handler extends EventHandler {
        void doneEditing(DoneEditingParticipantsEvent event);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.doneEditing(this);
    }
}
