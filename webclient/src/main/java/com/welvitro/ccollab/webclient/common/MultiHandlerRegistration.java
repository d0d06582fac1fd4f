/*
 * Gathers handler registrations in a set so that one removeHandler call removes them all. Adding
 * the same registration twice keeps only one entry.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.common.collect.Sets;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.Set;

/**
 * Collects multiple handler registrations and allows them to be all removed at once.
 */
public class MultiHandlerRegistration implements HandlerRegistration {

  private final Set<HandlerRegistration> handlerRegistrations = Sets.newHashSet();

  public void add(HandlerRegistration handlerRegistration) {
    handlerRegistrations.add(handlerRegistration);
  }

  public void remove(HandlerRegistration handlerRegistration) {
    handlerRegistrations.remove(handlerRegistration);
  }

  @Override
  public void removeHandler() {
    for (HandlerRegistration handlerRegistration : handlerRegistrations) {
      handlerRegistration.removeHandler();
    }
    // Clearing makes a second removeHandler call do nothing, and it lets the same instance collect
    // new registrations afterwards.
    handlerRegistrations.clear();
  }

}
