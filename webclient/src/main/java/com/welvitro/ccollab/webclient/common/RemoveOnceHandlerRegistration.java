package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.shared.HandlerRegistration;

/**
 * Wraps a handler registration so that the inner registration is removed at most once.
 */
public class RemoveOnceHandlerRegistration implements HandlerRegistration {

  private HandlerRegistration inner;

  public RemoveOnceHandlerRegistration(HandlerRegistration inner) {
    this.inner = inner;
  }

  @Override
  public void removeHandler() {
    if (inner != null) {
      inner.removeHandler();
      // Dropping the reference turns every later call into a no-op. A null inner is never called.
      inner = null;
    }
  }
}
