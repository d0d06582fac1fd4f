/*
 * Records every handler added through this bus, so that each can be taken off the bus behind it on
 * pause and put back on resume, possibly on another bus. Each Registration holds its type,
 * optional source and handler, plus the registration it currently has on the wrapped bus. Pause
 * detaches every record and resume attaches every record to the bus given then. Firing is never
 * held back: events always go straight to the wrapped bus, paused or not. Removing a handler both
 * detaches it and drops its record, so a later resume will not add it again.
 */
package com.welvitro.ccollab.webclient;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.web.bindery.event.shared.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * An event bus in front of another one whose handlers can be taken off while an activity is
 * paused. {@link #pause()} removes every handler added through this bus from the bus behind it;
 * {@link #resume(EventBus)} adds them again, to the bus given then. Events fired here go to the
 * bus behind it.
 */
public class PausableEventBus extends EventBus {

    /**
     * Replaced on every resume, so attaching and firing always use the bus given last.
     */
    private EventBus wrapped;
    private boolean paused;
    /**
     * Records are kept while paused; each stays until its handler is removed.
     */
    private final List<Registration<?>> registrations = new ArrayList<Registration<?>>();

    public PausableEventBus(EventBus wrapped) {
        this.wrapped = wrapped;
    }

    public void pause() {
        if (paused) {
            return;
        }
        paused = true;
        // Each detach clears only the record's current registration, so the record itself survives
        // to be attached again.
        for (Registration<?> registration : registrations) {
            registration.detach();
        }
    }

    public void resume(EventBus eventBus) {
        // The bus is swapped even when not paused; handlers already attached then stay on the old
        // bus.
        wrapped = eventBus;
        if (!paused) {
            return;
        }
        paused = false;
        for (Registration<?> registration : registrations) {
            registration.attach();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public <H extends EventHandler> HandlerRegistration addHandler(GwtEvent.Type<H> type, H handler) {
        // GwtEvent types are Event types too, so both kinds of handler share one record class.
        return register(new Registration<H>(type, null, handler));
    }

    @Override
    public <H extends EventHandler> HandlerRegistration addHandlerToSource(GwtEvent.Type<H> type, Object source, H handler) {
        return register(new Registration<H>(type, source, handler));
    }

    @Override
    public <H> HandlerRegistration addHandler(Event.Type<H> type, H handler) {
        return register(new Registration<H>(type, null, handler));
    }

    @Override
    public <H> HandlerRegistration addHandlerToSource(Event.Type<H> type, Object source, H handler) {
        return register(new Registration<H>(type, source, handler));
    }

    @Override
    public void fireEvent(Event<?> event) {
        wrapped.fireEvent(event);
    }

    @Override
    public void fireEventFromSource(Event<?> event, Object source) {
        wrapped.fireEventFromSource(event, source);
    }

    @Override
    public void fireEvent(GwtEvent<?> event) {
        wrapped.fireEvent(event);
    }

    @Override
    public void fireEventFromSource(GwtEvent<?> event, Object source) {
        wrapped.fireEventFromSource(event, source);
    }

    private HandlerRegistration register(final Registration<?> registration) {
        registrations.add(registration);
        // A handler added while paused is only recorded, and the next resume attaches it.
        if (!paused) {
            registration.attach();
        }
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                // Detaching first stops the wrapped bus from calling the handler; dropping the
                // record stops resume from attaching it again.
                registration.detach();
                registrations.remove(registration);
            }
        };
    }

    private final class Registration<H> {
        private final Event.Type<H> type;
        private final Object source;
        private final H handler;
        /**
         * Null while detached; detach checks for this, so detaching twice does nothing.
         */
        private com.google.web.bindery.event.shared.HandlerRegistration current;

        Registration(Event.Type<H> type, Object source, H handler) {
            this.type = type;
            this.source = source;
            this.handler = handler;
        }

        void attach() {
            // A null source means the handler hears events of the type from any source.
            current = source == null ? wrapped.addHandler(type, handler) : wrapped.addHandlerToSource(type, source, handler);
        }

        void detach() {
            if (current != null) {
                current.removeHandler();
                current = null;
            }
        }
    }
}
