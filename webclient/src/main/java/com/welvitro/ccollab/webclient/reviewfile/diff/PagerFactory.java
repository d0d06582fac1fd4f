/*
 * Builds pagers that move diff content by one screen or to either end. The shared null pager
 * ignores every call. Each scroll-panel pager moves one panel and relays that panel's scroll
 * events to the root panel. Composite pagers forward each call to all their members in order, so
 * several panels scroll in step.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff;

import com.google.common.collect.Lists;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;

import java.util.Arrays;
import java.util.List;

public final class PagerFactory {

  /**
   * NullPager has no state, so one instance serves every caller.
   */
  private static final IPager NULL_PAGER = new NullPager();

  private PagerFactory() {
  }

  // ------- nested types -------

  static final class NullPager implements IPager {
    public void firstPage() {
    }

    public void lastPage() {
    }

    public void pageDown() {
    }

    public void pageUp() {
    }
  }

  static class ScrollPanelPager implements IPager {
    private final ScrollPanel scrollPanel;

    public ScrollPanelPager(ScrollPanel scrollPanel) {
      this.scrollPanel = scrollPanel;

      scrollPanel.addScrollHandler(new ScrollHandler() {
        @Override
        public void onScroll(ScrollEvent event) {
          // Each scroll in this panel is relayed to the root panel, so handlers registered there
          // see it too.
          RootPanel.get().fireEvent(event);
        }
      });
    }

    public void firstPage() {
      scrollPanel.scrollToTop();
    }

    public void lastPage() {
      scrollPanel.scrollToBottom();
    }

    public void pageDown() {
      int currentScrollPos = scrollPanel.getVerticalScrollPosition();
      int currentHeight = scrollPanel.getElement().getClientHeight();
      // This moves down by one visible height: at position 300 with a client height of 500, the
      // new position is 800.
      int newScrollPos = currentScrollPos + currentHeight;
      scrollPanel.setVerticalScrollPosition(newScrollPos);
    }

    public void pageUp() {
      int currentScrollPos = scrollPanel.getVerticalScrollPosition();
      int currentHeight = scrollPanel.getElement().getClientHeight();
      // At position 200 with a height of 500 this gives -300, and the value is passed to the panel
      // unchanged.
      int newScrollPos = currentScrollPos - currentHeight;
      scrollPanel.setVerticalScrollPosition(newScrollPos);
    }
  }

  public interface IPager {
    void pageDown();

    void pageUp();

    public void firstPage();

    void lastPage();
  }

  // ------- static methods -------

  public static final IPager getNullPager() {
    return NULL_PAGER;
  }

  public static final IPager getScrollPanelPager(ScrollPanel... scrollPanels) {
    // With no panels the result is a composite with no members, and its calls do nothing.
    List<ScrollPanelPager> pagers = Lists.newArrayListWithCapacity(scrollPanels.length);
    for (ScrollPanel scrollPanel : scrollPanels) {
      pagers.add(new ScrollPanelPager(scrollPanel));
    }

    return new CompositePager(pagers);
  }

  public static IPager compose(IPager... pagers) {
    // Arrays.asList is backed by the given array, so the array is not copied.
    return new CompositePager(Arrays.asList(pagers));
  }

  static class CompositePager implements IPager {
    private final Iterable<? extends IPager> pagers;

    private CompositePager(Iterable<? extends IPager> pagers) {
      this.pagers = pagers;
    }

    public void pageDown() {
      // Members are called in the order they were given.
      for (IPager pager : pagers) {
        pager.pageDown();
      }
    }

    public void pageUp() {
      for (IPager pager : pagers) {
        pager.pageUp();
      }
    }

    public void firstPage() {
      for (IPager pager : pagers) {
        pager.firstPage();
      }
    }

    public void lastPage() {
      for (IPager pager : pagers) {
        pager.lastPage();
      }
    }
  }
}
