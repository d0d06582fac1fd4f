/*
 * Shows a large, sorted set of values as a multi-select list that only renders the rows inside the
 * current scroll window. Values sit in a ListDataProvider whose backing list finds items by binary
 * search with the comparator, so setAcceptableValues sorts before loading. Selection is tracked in
 * two places: the MultiSelectionModel holds the styling, and selectedObjects holds committed
 * picks. lastSelectedObject is a keyboard or suggestion highlight that may or may not be
 * committed. Scrolling, resizing and setValue all recompute the rendered slice through
 * setVisibleRange, which relies on every row being exactly itemHeight pixels tall.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.ui.AbstractNativeScrollbar;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.welvitro.ccollab.webclient.common.ButtonUpdatable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public class SelectableLargeCustomValueList<T> extends CustomValueList<T> {

  private final int itemHeight;
  private final Comparator<T> comparator;
  private final ListDataProvider<T> dataProvider;
  private Panel panel;
  private Button selectAllButton;
  private Button clearAllButton;
  private ScrollPanel scrollable;
  private T lastSelectedObject;
  private boolean isAnySelection;
  private List<T> selectedObjects = new ArrayList<>();
  private ButtonUpdatable activity;
  private MultiValueSuggestBox box;

  SelectableLargeCustomValueList(SafeHtmlRenderer<T> renderer, int itemHeight, Comparator<T> comparator, MultiValueSuggestBox box) {
    // Each row is wrapped in a div of fixed height so that row index times itemHeight gives its
    // pixel offset, which the scroll arithmetic in setValue and setVisibleRange depends on.
    super(new SafeHtmlRenderer<T>() {
      @Override
      public void render(T object, SafeHtmlBuilder builder) {
        builder.appendHtmlConstant("<div style=\"height: " + itemHeight + "px;" + "\">");
        renderer.render(object, builder);
        builder.appendHtmlConstant("</div>");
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
    this.box = box;
    dataProvider = new ListDataProvider<T>(new ArrayList<T>() {
      @Override
      public int indexOf(Object o) {
        // Binary search is only correct while the list stays sorted by comparator; items that
        // compare equal count as the same item. A miss returns -1 instead of the negative
        // insertion point.
        int index = Ordering.from(comparator).binarySearch(this, (T) o);
        return index >= 0 ? index : -1;
      }

      @Override
      public boolean contains(Object o) {
        return indexOf(o) >= 0;
      }

      @Override
      public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
          if (!contains(o)) return false;
        }
        return true;
      }
    });
    dataProvider.addDataDisplay(cellList);

    // The handler dereferences activity, so setActivity has to be called before the first
    // selection change.
    selectionModel.addSelectionChangeHandler(event -> activity.updateButtonEnablement());
    // Vertical scrolling belongs to the surrounding ScrollPanel, not the cell list itself.
    cellList.getElement().getStyle().setOverflowY(Style.Overflow.HIDDEN);
    cellList.getElement().getStyle().setWhiteSpace(Style.WhiteSpace.NOWRAP);
  }

  @Override
  protected void initWidget(Widget widget) {
    panel = new LayoutPanel();
    Panel flowPanel = new FlowPanel();
    scrollable = new ScrollPanel(widget);
    scrollable.addScrollHandler(event -> setVisibleRange());

    widget.getElement().getStyle().setFloat(Style.Float.LEFT);
    // Floating the list and giving it at least full width lets long unwrapped rows grow past the
    // viewport, which isHscrollVisible then detects.
    widget.getElement().getStyle().setProperty("minWidth", 100, Style.Unit.PCT);

    // Key presses are handled on the root panel while the list is visible
    RootPanel.get().addDomHandler((KeyDownHandler) event -> {
      if (box.isListVisible()) {
        switch (event.getNativeKeyCode()) {
          case KeyCodes.KEY_ENTER: {
            // Enter only acts while nothing is committed; once the user has picked values, it is
            // left to other handlers.
            if (selectedObjects.size() == 0) {
              pressEnterProcessor();
            }
            break;
          }
          case KeyCodes.KEY_ESCAPE: {
            pressEscapeProcessor();
            break;
          }
          case KeyCodes.KEY_DOWN:
          case KeyCodes.KEY_UP: {
            // Default handling is suppressed so arrow keys move the highlight rather than the
            // caret or the page.
            event.preventDefault();
            event.stopPropagation();
            final int nativeKeyCode = event.getNativeKeyCode();
            KeyboardNavigateDirection direction = nativeKeyCode == KeyCodes.KEY_DOWN ? KeyboardNavigateDirection.DOWN : KeyboardNavigateDirection.UP;
            keyboardNavigate(direction);
            break;
          }
        }
      }
    }, KeyDownEvent.getType());

    selectAllButton = new Button();
    selectAllButton.setText("Select All");
    initButtonStyles(selectAllButton);
    selectAllButton.addClickHandler(event -> {
      for (T value : getValues()) {
        // Disabled and already-picked values are skipped, so selectedObjects never gets a
        // duplicate from this button.
        if (!isValueDisabled(value) && !selectedObjects.contains(value)) {
          selectionModel.setSelected(value, true);
          selectedObjects.add(value);
        }
      }
      widget.getElement().focus();
    });

    clearAllButton = new Button();
    clearAllButton.setText("Clear All");
    initButtonStyles(clearAllButton);
    clearAllButton.addClickHandler(event -> {
      clearSelection();
      widget.getElement().focus();
    });

    flowPanel.add(selectAllButton);
    flowPanel.add(clearAllButton);
    panel.add(flowPanel);
    panel.add(scrollable);
    ((LayoutPanel) panel).setWidgetTopBottom(scrollable, 13, Style.Unit.PT, 0, Style.Unit.PX);

    super.initWidget(panel);
  }

  @Override
  protected void pressEnterProcessor() {
    T suggestedValue = getValue();
    // Passing false makes setSelected toggle the highlighted value: it is added if not yet picked,
    // otherwise removed.
    setSelected(suggestedValue, false);
  }

  @Override
  protected void pressEscapeProcessor() {
    if (box.isListVisible()) {
      T suggestedValue = getValue();
      // On escape, a highlighted value that was never committed is deselected; a committed one
      // stays.
      setSelected(suggestedValue, true);
    }
    box.hideList();
  }

  private void initButtonStyles(Button button) {
    button.getElement().getStyle().setProperty("minWidth", "auto");
    button.getElement().getStyle().setProperty("minHeight", "auto");
    button.getElement().getStyle().setProperty("marginRight", "5px");
    button.getElement().getStyle().setProperty("marginBottom", "2px");
  }

  @Override
  protected CellPreviewEvent.Handler<T> prepareCellPreviewHandler() {
    return (event) -> {
      T eventValue = event.getValue();
      boolean isDisabled = isValueDisabled(eventValue);


      if ("mouseover".equals(event.getNativeEvent().getType())) {
        if (!selectionModel.isSelected(eventValue)) {
          // The hover colour is set on the parent of the event target and skipped for selected
          // rows so their selection styling stays visible.
          Element.as(event.getNativeEvent().getEventTarget()).getParentElement().getStyle().setProperty("backgroundColor", "#dee0ec");
        }
      } else if ("mouseout".equals(event.getNativeEvent().getType())) {
        Element.as(event.getNativeEvent().getEventTarget()).getParentElement().getStyle().setProperty("backgroundColor", "");
      } else if ("click".equals(event.getNativeEvent().getType())) {
        if (isDisabled) {
          event.setCanceled(true);
          return;
        }

        // A highlight that was never committed is dropped before the click toggles the clicked
        // value.
        if (!selectedObjects.contains(lastSelectedObject)) {
          selectionModel.setSelected(lastSelectedObject, false);
          clearSelectedBeforeHide();
        }

        if (selectedObjects.contains(eventValue)) {
          selectionModel.setSelected(eventValue, false);
          selectedObjects.remove(eventValue);
          clearSelectedBeforeHide();
          lastSelectedObject = null;
          // isAnySelection only goes false when the last committed value is removed.
          if (selectedObjects.size() == 0) isAnySelection = false;
        } else {
          selectionModel.setSelected(eventValue, true);
          selectedObjects.add(eventValue);
          lastSelectedObject = eventValue;
          isAnySelection = true;
        }
      }
    };
  }

  private void clearSelectedBeforeHide() {
    int size = getValues().size();
    if (size > 0) {
      if (nonNull(lastSelectedObject)) {
        try {
          // Strips the keyboard-selected class from each row; the catch ends the loop at the first
          // row index the cell list cannot return.
          for (int i = 0; i < size; i++) {
            Element rowElement = cellList.getRowElement(i);
            String className = rowElement.getClassName();
            className = className.replace("com-google-gwt-user-cellview-client-CellList-Style-cellListKeyboardSelectedItem", "");
            className = className.replace("GGKQ2IIBBB", "");
            rowElement.setClassName(className);
          }
        } catch (IndexOutOfBoundsException ignore) {
        }
      }
    }
  }

  @Override
  protected T getLastSelected() {
    // When no pick remains the method returns null; otherwise it returns the highlight, falling
    // back to the newest committed value.
    if (!isAnySelection) return null;
    if (lastSelectedObject == null && selectedObjects.size() > 0) {
      return selectedObjects.get(selectedObjects.size() - 1);
    } else {
      return lastSelectedObject;
    }
  }

  @Override
  protected DefaultSelectionEventManager<T> prepareSelectionModel() {
    selectionModel = new MultiSelectionModel<T>();
    // Clicks on enabled rows toggle only that row and never clear the others, which gives additive
    // multi-selection; disabled rows are ignored.
    return DefaultSelectionEventManager.createCustomManager(new DefaultSelectionEventManager.EventTranslator<T>() {
      @Override
      public DefaultSelectionEventManager.SelectAction translateSelectionEvent(CellPreviewEvent<T> event) {
        if (isValueDisabled(event.getValue())) {
          return DefaultSelectionEventManager.SelectAction.IGNORE;
        }

        return DefaultSelectionEventManager.SelectAction.TOGGLE;
      }

      @Override
      public boolean clearCurrentSelection(CellPreviewEvent<T> event) {
        return false;
      }
    });
  }

  @Override
  public void setHeight(String height) {
    super.setHeight(height);
    // A new height changes how many rows fit, so the rendered slice is recomputed.
    setVisibleRange();
  }

  public void flush() {
    dataProvider.flush();
    cellList.getRowContainer();
  }

  @Override
  public void setAcceptableValues(Collection<T> values) {
    final List<T> valuesList = Lists.newArrayList(values);
    // Sorting is required for the binary-search indexOf of the backing list.
    valuesList.sort(comparator);
    dataProvider.getList().clear();
    dataProvider.getList().addAll(valuesList);
    setValue(null);
    // The cell list takes the full height of all rows so the scroll bar matches the whole set,
    // even though only a slice is rendered.
    cellList.getElement().getStyle().setHeight(getAllValuesHeight(), Style.Unit.PX);
  }

  @Override
  protected List<T> getValues() {
    return Collections.unmodifiableList(dataProvider.getList());
  }

  @Override
  public void setValue(T newValue, boolean fireEvents) {
    if (newValue != null) {
      int index = dataProvider.getList().indexOf(newValue);
      // Example with itemHeight 20 and index 10: position is 200. A scroll of 250 jumps back to
      // 200. With scroll 0 and offset height 100, 100 < 220 holds, so the scroll moves to 200 -
      // 100 + 20 + 15 = 135.
      int position = index * itemHeight;
      if (scrollable.getVerticalScrollPosition() > position) {
        scrollable.setVerticalScrollPosition(position);
        setVisibleRange();
      } else if (scrollable.getVerticalScrollPosition() + getOffsetHeight() < position + itemHeight) {
        scrollable.setVerticalScrollPosition(position - getOffsetHeight() + itemHeight + 15);
        setVisibleRange();
        flush();

        if (isHscrollVisible()) {
          // A visible horizontal bar covers the bottom row, so the scroll moves down by the bar's
          // height.
          scrollable.setVerticalScrollPosition(scrollable.getVerticalScrollPosition() + AbstractNativeScrollbar.getNativeScrollbarHeight());
        }
      }
    }

    T oldValue = getValue();
    value = newValue;
    if (nonNull(newValue)) {
      clearSelectedBeforeHide();
      // The previous highlight loses its styling unless it is a committed pick; the new value then
      // becomes the highlight.
      if (!selectedObjects.contains(oldValue))
        selectionModel.setSelected(oldValue, false);

      lastSelectedObject = newValue;
      isAnySelection = true;
      selectionModel.setSelected(newValue, true);
    }
  }

  @Override
  protected void setSelected(T object, Boolean isEscPressed) {
    if (isNull(object)) return;
    boolean shouldBeSelected = false;
    if (isEscPressed) {
      isAnySelection = false;
      // Escape keeps an object that is both committed and highlighted. Any other object falls
      // through with shouldBeSelected false and is deselected.
      if (selectedObjects.contains(object) && Objects.equals(lastSelectedObject, object)) {
        return;
      }
    } else {
      shouldBeSelected = !selectedObjects.contains(object);
    }

    if (shouldBeSelected) {
      selectionModel.setSelected(object, shouldBeSelected);
      lastSelectedObject = object;
      selectedObjects.add(object);
      isAnySelection = true;
    } else {
      selectionModel.setSelected(object, shouldBeSelected);
      selectedObjects.remove(object);
      lastSelectedObject = null;
    }
  }

  @Override
  protected void clearSelection() {
    ((MultiSelectionModel<T>) selectionModel).clear();
    selectedObjects.clear();
    lastSelectedObject = null;
  }

  @Override
  protected void setActivity(ButtonUpdatable activity) {
    this.activity = activity;
  }

  boolean isHscrollVisible() {
    // True when the cell list is wider than the visible client area of the scroll panel.
    return cellList.getOffsetWidth() > scrollable.getElement().getClientWidth();
  }

  int getAllValuesHeight() {
    int allValuesHeight;
    if (dataProvider.getList().isEmpty()) {
      // An empty list still reserves one row of height so the list does not collapse to zero.
      allValuesHeight = itemHeight;
    } else {
      allValuesHeight = dataProvider.getList().size() * itemHeight;
    }
    return allValuesHeight;
  }

  private void setVisibleRange() {
    int scroll = scrollable.getVerticalScrollPosition();
    int height = getOffsetHeight();
    // Example: scroll 130, height 100 and itemHeight 20 give start 6 and length 6. The length is
    // clamped so the slice does not run past the end of the list.
    int start = (scroll / itemHeight);
    int length = (height / itemHeight) + 1;
    length = Math.min(length, dataProvider.getList().size() - start);
    cellList.setVisibleRange(start, length);
    if (length > 0) {
      // The top margin pushes the rendered slice down to its true offset inside the full-height
      // list, here 6 * 20 = 120px.
      cellList.getRowContainer().getStyle().setMarginTop(start * itemHeight, Style.Unit.PX);
    }
  }
}
