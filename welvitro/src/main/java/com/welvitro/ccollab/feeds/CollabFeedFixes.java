/*
 * Builds a feed of defect fixes: getItems pulls review events from the engine's fix-feed query and
 * turns each defect-state-change event into a FixFeedItem through an event-type visitor, stopping
 * at the requested count. Each item takes its date from the event and its title, text, fields
 * summary and author from the defect.
 */
package com.welvitro.ccollab.feeds;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabFeedBase;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.feeds.IFeedItem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CollabFeedFixes extends CollabFeedBase {
  /**
   * Kept so getItems can reach the engine; the constructor also hands that engine to the base
   * class.
   */
  private User user;

  public CollabFeedFixes(User user) {
    super(user.getEngine());
    this.user = user;
  }

  @Override
  public String getTitle() {
    return "Found and Fixed in " + Product.getFeatures().getName();
  }

  @Override
  public String getDescription() {
    return "Every time a defect is marked fixed, it shows up here";
  }

  @Override
  public int getCacheableMinutes() {
    return 5;
  }

  @Override
  public IFeedItem[] getItems(int maxQuantity) {
    Iterator<ReviewEvent> fixEvents = user.getEngine().reviewEventFindForFixFeed();
    List<IFeedItem> feed = Lists.newArrayList();

    // The count is tested before hasNext, so once the quota is used up the iterator is not
    // advanced; with maxQuantity 2 the loop runs at most twice.
    while (maxQuantity-- > 0 && fixEvents.hasNext()) {
      final ReviewEvent event = fixEvents.next();

      // Only defect-state-changed events are mapped to a FixFeedItem here; what other event types
      // return comes from the abstract visitor's defaults and is added to the list as is.
      IFeedItem item = event.getEventType().accept(event, new EventType.AbstractEventVisitor<IFeedItem>() {
        @Override
        public IFeedItem visitDefectStateChanged(Defect defect, DefectState state, User actor) {
          return new FixFeedItem(defect, event);
        }
      });

      feed.add(item);
    }

    return feed.toArray(new IFeedItem[0]);
  }

  private static class FixFeedItem implements IFeedItem {
    Defect defect;
    ReviewEvent event;

    public FixFeedItem(Defect defect, ReviewEvent event) {
      this.defect = defect;
      this.event = event;
    }

    @Override
    public Date getDate() {
      return event.getTimestamp();
    }

    @Override
    public String getTitle() {
      return defect.getName();
    }

    @Override
    public String getDescription() {
      return defect.getText() + "\n\n" + defect.getUserDefinedFieldsSummary();
    }

    @Override
    public String getUrl() {
      return "";
    }

    @Override
    public String getGuid() {
      // Built from the external URL and the event id, so two fixes of the same defect get distinct
      // GUIDs.
      return defect.getEngine().getSystemGlobals().getUrlExternal(false) + "/fix-event-id/" + event.getId();
    }

    @Override
    public String getAuthorEmail() {
      // The author is the defect's creator, not the actor who changed its state.
      return defect.getCreator().getEmail();
    }

    @Override
    public String getAuthorName() {
      return defect.getCreator().getDisplayName();
    }
  }
}
