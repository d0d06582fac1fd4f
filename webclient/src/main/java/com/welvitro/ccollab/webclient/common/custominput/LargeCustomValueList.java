/*
 * Virtualized list for large value sets that renders only the rows currently scrolled into view.
 * Values are kept sorted by the given comparator, and each row is forced to the same pixel height.
 * Because of that fixed height, a scroll offset maps to a row index. The cell list is sized to the
 * full list height inside a scroll panel, and each scroll or resize recomputes which rows to
 * render. The rendered rows are then pushed down by a top margin to their true position.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.ui.AbstractNativeScrollbar;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LargeCustomValueList<T> extends CustomValueList<T> {
  private final int itemHeight;
  private final Comparator<T> comparator;
  private final ListDataProvider<T> dataProvider;
  private ScrollPanel scrollable;

  /**
   * Each row is wrapped in a div of exactly itemHeight pixels, because every position and range
   * computation below assumes row i starts at i * itemHeight.
   */
  public LargeCustomValueList(final SafeHtmlRenderer<T> renderer, final int itemHeight, Comparator<T> comparator) {
    super(new SafeHtmlRenderer<T>() {
      @Override
      public void render(T object, SafeHtmlBuilder appendable) {
        appendable.appendHtmlConstant("<div style=\"height: " + itemHeight + "px;\">");
        renderer.render(object, appendable);
        appendable.appendHtmlConstant("</div>");
      }

      @Override
      public SafeHtml render(T object) {
        SafeHtmlBuilder builder = new SafeHtmlBuilder();
        render(object, builder);
        return builder.toSafeHtml();
      }
    });
    this.itemHeight = itemHeight;
    this.comparator = comparator;
    // The list is kept sorted by the comparator, so lookups use binary search.
    this.dataProvider = new ListDataProvider<T>(new ArrayList<T>() {
      @Override
      public int indexOf(Object o) {
        // The binary search only gives correct answers while the list stays sorted by the same
        // comparator, which setAcceptableValues ensures before filling it.
        int index = Ordering.from(LargeCustomValueList.this.comparator).binarySearch(this, (T) o);
        // A negative search result encodes an insertion point, so it is turned into -1 to match
        // the List.indexOf contract.
        return index >= 0 ? index : -1;
      }

      @Override
      public boolean contains(Object o) {
        return indexOf(o) >= 0;
      }

      @Override
      public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
          if (!contains(o)) {
            return false;
          }
        }
        return true;
      }
    });
    this.dataProvider.addDataDisplay(cellList);
    // Hidden vertical overflow and no wrapping keep row content from spilling or growing taller,
    // so row heights stay fixed.
    cellList.getElement().getStyle().setOverflowY(Style.Overflow.HIDDEN);
    cellList.getElement().getStyle().setWhiteSpace(Style.WhiteSpace.NOWRAP);
  }

  @Override
  protected void initWidget(Widget widget) {
    // The cell list is wrapped in a scroll panel whose scroll events recompute the rendered range.
    // Floating left with a 100% minimum width lets the list grow wider than the panel, which
    // isHscrollVisible detects.
    scrollable = new ScrollPanel(widget);
    scrollable.addScrollHandler(new ScrollHandler() {
      @Override
      public void onScroll(ScrollEvent event) {
        setVisibleRange();
      }
    });
    widget.getElement().getStyle().setFloat(Style.Float.LEFT);
    widget.getElement().getStyle().setProperty("minWidth", 100, Style.Unit.PCT);
    super.initWidget(scrollable);
  }

  @Override
  public void setHeight(String height) {
    super.setHeight(height);
    setVisibleRange();
  }

  public void flush() {
    // Pushes pending list changes to the cell list so widths measured right after reflect the new
    // rows.
    dataProvider.flush();
    cellList.getRowContainer();
  }

  @Override
  public void setAcceptableValues(Collection<T> values) {
    List<T> valuesList = Lists.newArrayList(values);
    // Sorting here keeps the binary-search indexOf valid.
    Collections.sort(valuesList, comparator);
    dataProvider.getList().clear();
    dataProvider.getList().addAll(valuesList);
    setValue(null);
    // Giving the cell list the full list height makes the scroll range cover every value even
    // though only a few rows are rendered.
    cellList.getElement().getStyle().setHeight(getAllValuesHeight(), Style.Unit.PX);
    setVisibleRange();
  }

  @Override
  protected List<T> getValues() {
    return Collections.unmodifiableList(dataProvider.getList());
  }

  @Override
  public void setValue(T newValue, boolean fireEvents) {
    if (newValue != null) {
      // Example: itemHeight 20, index 10 gives position 200. With scroll 100 and offset height
      // 100, the bottom edge 200 is below 220, so the scroll becomes 200 - 100 + 20 = 120,
      // aligning the row with the bottom edge.
      int index = dataProvider.getList().indexOf(newValue);
      int position = index * this.itemHeight;
      if (scrollable.getVerticalScrollPosition() > position) {
        scrollable.setVerticalScrollPosition(position);
        setVisibleRange();
      } else if (scrollable.getVerticalScrollPosition() + getOffsetHeight() < position + itemHeight) {
        scrollable.setVerticalScrollPosition(position - getOffsetHeight() + itemHeight);
        setVisibleRange();
        flush();
        // A visible horizontal scrollbar covers the bottom of the viewport, so the scroll moves
        // down by its height to keep the row uncovered.
        if (isHscrollVisible()) {
          scrollable.setVerticalScrollPosition(scrollable.getVerticalScrollPosition() + AbstractNativeScrollbar.getNativeScrollbarHeight());
        }
      }
    }

    super.setValue(newValue, fireEvents);
  }

  public boolean isHscrollVisible() {
    // The horizontal scrollbar is showing when the cell list is wider than the panel's client
    // area.
    return cellList.getOffsetWidth() > scrollable.getElement().getClientWidth();
  }

  public int getAllValuesHeight() {
    int allValuesHeight;
    // An empty list still reserves one row of height.
    if (dataProvider.getList().isEmpty()) {
      allValuesHeight = this.itemHeight;
    } else {
      allValuesHeight = dataProvider.getList().size() * this.itemHeight;
    }
    return allValuesHeight;
  }

  private void setVisibleRange() {
    int scroll = scrollable.getVerticalScrollPosition();
    int height = getOffsetHeight();
    // Example: itemHeight 20, scroll 45 and height 100 give start 2 and length 6, one extra row
    // for partial rows. With only 5 values, length is capped at 3. The rendered rows then get a
    // margin of 40px so they sit where rows 2 to 4 belong.
    int start = scroll / itemHeight;
    int length = (height / itemHeight) + 1;
    length = Math.min(length, dataProvider.getList().size() - start);
    cellList.setVisibleRange(start, length);
    // If start is at or past the end of the list, length is zero or negative, and the margin is
    // left unchanged.
    if (length > 0) {
      cellList.getRowContainer().getStyle().setMarginTop(start * itemHeight, Style.Unit.PX);
    }
  }
}
