/*
 * Event-bus message announcing that a locator was selected, dispatched to each handler's
 * onLocatorSelected. An optional aggregator can be attached, and afterFinishingProcess re-enables
 * all of its elements, doing nothing if none was set.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.google.web.bindery.event.shared.Event;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.reviewfile.convos.ConvosElementsAggregator;

public class LocatorSelectedEvent extends Event<LocatorSelectedEvent.Handler> {
  public static final Event.Type<Handler> TYPE = new Event.Type<Handler>();

  private final QualifiedLocator locator;
  /**
   * Unlike the final locator, this may stay null, and it is set after construction through
   * setAggregator.
   */
  private ConvosElementsAggregator aggregator;

  public LocatorSelectedEvent(QualifiedLocator locator) {
    this.locator = locator;
  }

  public QualifiedLocator getSelectedLocator() {
    return locator;
  }

  @Override
  public Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onLocatorSelected(this);
  }

  public void afterFinishingProcess() {
    if (aggregator != null) {
      aggregator.enableAllElements();
    }
  }

  public void setAggregator(ConvosElementsAggregator aggregator) {
    this.aggregator = aggregator;
  }

  public interface Handler {
    void onLocatorSelected(LocatorSelectedEvent event);
  }
}
