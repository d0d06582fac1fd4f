/*
 * Event reporting that one section of locally edited review data became valid or invalid, with an
 * optional message. Handlers register under the shared static TYPE, and dispatch delivers the
 * event to localFieldStateChanged. Source names the section that raised it.
 */
package com.welvitro.ccollab.webclient.reviewsummary.nextsteps;

import com.google.web.bindery.event.shared.Event;

public class LocalStateChangedEvent extends Event<LocalStateChangedEvent.Handler> 
{
  public final boolean isValid;
  public final Source source;
  public final String message;

  public LocalStateChangedEvent(boolean valid, Source src) {
    // Without a message the message field is null.
    this(valid, src, null);
  }

  public LocalStateChangedEvent(boolean valid, Source src, String message) {
    this.isValid = valid;
    this.source = src;
    this.message = message;
  }
	
  public interface Handler  {
    void localFieldStateChanged(LocalStateChangedEvent event);
  }

  public static final Event.Type<Handler> TYPE = new Event.Type<Handler>();

  @Override
  protected void dispatch(Handler handler) {
    handler.localFieldStateChanged(this);
  }

  @Override
  public Event.Type<Handler> getAssociatedType() {
    return TYPE;
  }

  public static enum Source
  {
    GENERAL_INFO,
    PARTICIPANTS,
    PARTICIPANT_CUSTOM_FIELDS,
    CHECKLIST_CUSTOM_FIELDS
  }
}
