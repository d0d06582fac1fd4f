/*
 * Exposes a user's notifications as a feed: getItems asks the engine for notifications found for
 * the user and wraps up to maxQuantity of them in NotificationItem objects. Those objects pass the
 * notification's date, HTML body, title and URL straight through. The feed's title and description
 * name the current product and the user.
 */
package com.welvitro.ccollab.feeds;

import com.welvitro.ccollab.CollabFeedBase;
import com.welvitro.ccollab.CollabFeedItemBase;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.feeds.IFeedItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CollabFeedNotifications extends CollabFeedBase {
  private final User user;

  public CollabFeedNotifications(User user) {
    super(user.getEngine());
    this.user = user;
  }

  @Override
  public int getCacheableMinutes() {
    return 5;
  }

  @Override
  public String getTitle() {
    return Product.current.getProductName() + " Notifications for " + user.getDisplayName();
  }

  @Override
  public String getDescription() {
    return "Notifications that " + Product.current.getProductName() + " also sends by email for " + user.getDisplayName();
  }

  @Override
  public IFeedItem[] getItems(int maxQuantity) {
    // Only the user argument is set; the other two filters are passed as null.
    Iterator<Notification> notifs = user.getEngine().notificationsFind(null, user, null);
    List<IFeedItem> items = new ArrayList<IFeedItem>(maxQuantity);

    // A maxQuantity of zero skips the loop and returns an empty array.
    for (int i = 0; i < maxQuantity && notifs.hasNext(); i++) {
      items.add(new NotificationItem(notifs.next()));
    }

    return items.toArray(new IFeedItem[items.size()]);
  }

  /**
   * Author fields aren't overridden here, so they come from CollabFeedItemBase, which is given the
   * notification's engine.
   */
  private static class NotificationItem extends CollabFeedItemBase {
    private final Notification notif;

    public NotificationItem(Notification notif) {
      super(notif.getEngine());
      this.notif = notif;
    }

    @Override
    public Date getDate() {
      return notif.getCreationDate();
    }

    @Override
    public String getDescription() {
      return notif.getBodyHtml();
    }

    @Override
    public String getGuid() {
      // Combines the external URL with the notification id, so a notification keeps the same GUID
      // on every refresh.
      return notif.getEngine().getSystemGlobals().getUrlExternal(false) + "/notification-id/" + notif.getId();
    }

    @Override
    public String getTitle() {
      return notif.getTitle();
    }

    @Override
    public String getUrl() {
      return notif.getUrl();
    }
  }
}
