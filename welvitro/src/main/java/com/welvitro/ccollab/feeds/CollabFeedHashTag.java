/*
 * Lists recent comments carrying a hashtag: the constructor normalizes the tag, and getItems asks
 * the engine for matching comments from the last seven days and wraps up to maxQuantity of them in
 * HashTagFeedItem objects. The item class is an inner class so its GUID can read the outer tag.
 */
package com.welvitro.ccollab.feeds;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabFeedBase;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.feeds.IFeedItem;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CollabFeedHashTag extends CollabFeedBase {

  String tag;

  private final class HashTagFeedItem implements IFeedItem {
    private final Comment c;

    private HashTagFeedItem(Comment c) {
      this.c = c;
    }

    @Override
    public Date getDate() {
      return c.getCreationDate();
    }

    @Override
    public String getTitle() {
      // Long comment text is cut to 20 characters in all, ending in an ellipsis.
      return StringUtils.abbreviate(c.getText(), 20);
    }

    @Override
    public String getDescription() {
      return c.getText();
    }

    @Override
    public String getUrl() {
      return "";
    }

    @Override
    public String getGuid() {
      return tag + "/" + c.getId();
    }

    @Override
    public String getAuthorEmail() {
      return c.getCreator().getEmail();
    }

    @Override
    public String getAuthorName() {
      return c.getCreator().getDisplayName();
    }
  }

  public CollabFeedHashTag(Engine engine, String tag) {
    super(engine);

    if (tag.startsWith("#")) {
      this.tag = tag;
    } else {
      this.tag = "#" + tag;
    }
  }

  @Override
  public String getTitle() {
    return "Comments containing " + tag;
  }

  @Override
  public String getDescription() {
    return "Recent comments tagged " + tag;
  }

  @Override
  public int getCacheableMinutes() {
    return 10;
  }

  @Override
  public IFeedItem[] getItems(int maxQuantity) {
    Calendar oneWeekAgo = new GregorianCalendar();
    oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);

    Iterator<Comment> matches = engine.commentsFind(oneWeekAgo.getTime(), tag);
    List<IFeedItem> feed = Lists.newArrayListWithCapacity(maxQuantity);

    // Count is checked before hasNext, so the iterator is not advanced past the quota.
    while (maxQuantity-- > 0 && matches.hasNext()) {
      Comment c = matches.next();
      feed.add(new HashTagFeedItem(c));
    }

    return feed.toArray(new IFeedItem[0]);
  }
}
