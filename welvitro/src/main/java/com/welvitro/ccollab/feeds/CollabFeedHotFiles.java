/*
 * Ranks files by how many comments they received in the last seven days. getItems tallies comments
 * per file path in a map, sorts the entries by count from highest to lowest, and wraps the top
 * maxQuantity entries in HotFileFeedItem objects. Those items share one timestamp and one GUID
 * prefix drawn for that call. They carry no author or URL; the title is the path and the
 * description is the count.
 */
package com.welvitro.ccollab.feeds;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.CollabFeedBase;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.feeds.IFeedItem;
import com.welvitro.utils.Hashing;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollabFeedHotFiles extends CollabFeedBase {
  public CollabFeedHotFiles(Engine engine) {
    super(engine);
  }

  @Override
  public String getTitle() {
    return "Hot Files in " + Product.getFeatures().getName();
  }

  @Override
  public String getDescription() {
    return "The most talked about files in the last week";
  }

  @Override
  public int getCacheableMinutes() {
    return 60;
  }

  @Override
  public IFeedItem[] getItems(int maxQuantity) {
    // count comments per file path over the past week
    Calendar oneWeekAgo = new GregorianCalendar();
    oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);

    // The null second argument leaves the tag filter unset, unlike the hashtag feed.
    Iterator<Comment> comments = engine.commentsFind(oneWeekAgo.getTime(), null);
    Map<String, Integer> map = Maps.newHashMap();

    while (comments.hasNext()) {
      Version v = comments.next().getVersion();
      // Comments with no version aren't tied to a file and are left out of the tally.
      if (v == null) {
        continue;
      }

      String path = v.getFilePath();
      if (map.containsKey(path)) {
        map.put(path, map.get(path) + 1);
      } else {
        map.put(path, 1);
      }
    }

    // sort by comment count (descending)
    List<Map.Entry<String, Integer>> vals = Lists.newArrayList(map.entrySet());
    Collections.sort(vals, new Comparator<Map.Entry<String, Integer>>() {
      @Override
      public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
        // Comparing o2 to o1 reverses the natural order: counts {a=3, b=5, c=1} sort to b, a, c;
        // tied paths follow the HashMap's iteration order.
        return (o2.getValue().compareTo(o1.getValue()));
      }
    });

    // create items, capping the number returned
    int size = Math.min(vals.size(), maxQuantity);
    // With the counts above and maxQuantity 2, size is 2, so b and a are kept; fewer paths than
    // requested gives a shorter array.
    IFeedItem[] feed = new IFeedItem[size];
    int k = 0;
    // Drawn once per call, so every item of one result shares the same prefix.
    String guidPrefix = Hashing.getGuid();
    // One date for every item, since a tally covers the whole week rather than a single moment.
    Date now = new Date();

    for (Map.Entry<String, Integer> entry : vals.subList(0, size)) {
      feed[k++] = new HotFileFeedItem(now, entry, guidPrefix);
    }

    return feed;
  }


  private static final class HotFileFeedItem implements IFeedItem {
    private final Date now;
    private final Map.Entry<String, Integer> entry;
    private final String guidPrefix;

    private HotFileFeedItem(Date now, Map.Entry<String, Integer> entry, String guidPrefix) {
      this.now = now;
      this.entry = entry;
      this.guidPrefix = guidPrefix;
    }

    @Override
    public String getUrl() {
      return "";
    }

    @Override
    public String getTitle() {
      return entry.getKey();
    }

    @Override
    public String getGuid() {
      // comment count changes over time, so use full file path instead
      return guidPrefix + "/" + entry.getKey();
    }

    @Override
    public String getDescription() {
      return entry.getValue().toString() + " comments";
    }

    @Override
    public Date getDate() {
      return now;
    }

    @Override
    public String getAuthorName() {
      return "";
    }

    @Override
    public String getAuthorEmail() {
      return "";
    }
  }

}
