/*
 * Renders one side of a spreadsheet diff as an HTML table, with separate row-header, column-header
 * and corner tables kept lined up with the scrolling main table. setContent inserts prebuilt
 * SafeHtml table bodies, measures the header cells and copies that size into every table's first
 * cell, then sizes the scroll area through onResize and aligns the headers through onScroll. A
 * click on a main-table cell becomes a zero-based Coordinate for the presenter. CellMarker
 * instances show comment-thread state and selection by toggling CSS classes on cells. Zoom hooks
 * inherited from the coordinate view do nothing here, and a scroll request made before content
 * arrives is stored and replayed by setContent.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side;

import com.google.common.base.Preconditions;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.text.shared.SimpleSafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.AbstractNativeScrollbar;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.webclient.common.ValueTabBar;
import com.welvitro.ccollab.webclient.common.center.CenterPanel;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.IMarker;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;
import com.welvitro.collections.Pair;

import java.util.logging.Logger;

public class SpreadsheetDiffSideViewImpl extends CoordinateDiffSideViewImpl<ISpreadsheetDiffSideView, SpreadsheetDiffSideActivity> implements
        ISpreadsheetDiffSideView
  {

  private static final Logger LOGGER = Logger.getLogger(SpreadsheetDiffSideViewImpl.class.getName());
  private static SpreadsheetDiffSideViewImplUiBinder uiBinder = GWT.create(SpreadsheetDiffSideViewImplUiBinder.class);

  @UiField protected IStyle style;
  @UiField protected FocusPanel panel;
  @UiField protected Panel relativePanel;
  @UiField protected TableElement table;
  @UiField protected ScrollPanel scrollPanel;
  @UiField protected DivElement scrollClipper;
  @UiField protected TableElement rowTable;
  @UiField protected TableElement colTable;
  @UiField protected TableElement cornerTable;
  @UiField protected DivElement sheetTabBarContainer;
  @UiField protected ValueTabBar<String> sheetTabBar;

  /**
   * Shown in place of relativePanel by setEmptyContent; built once in the constructor and reused.
   */
  private final Widget notPresentWidget;

  // Used if the user scrolls to the center of a position and we don't have any content yet.
  // Once we do get content, we use this to scroll to the center.
  private Coordinate deferredScrollToCenter;

  public SpreadsheetDiffSideViewImpl()
    {
    initWidget(uiBinder.createAndBindUi(this));

    notPresentWidget = new CenterPanel(new Label("(Sheet not present in this version.)", true));
    // A minimum height of 10em keeps the message area from collapsing when the sheet is absent.
    notPresentWidget.getElement().getStyle().setProperty("minHeight", 10, Unit.EM);

    scrollPanel.addScrollHandler(new ScrollHandler()
    {
    @Override
    public void onScroll(ScrollEvent event)
      {
      // Each scroll of the main table shifts the header tables so they stay lined up with it.
      SpreadsheetDiffSideViewImpl.this.onScroll();
      }
    });

    this.panel.addClickHandler(new ClickHandler()
    {
    @Override
    public void onClick(ClickEvent event)
      {
      final EventTarget target = event.getNativeEvent().getEventTarget();
      // Only element targets are handled; any other target ends the handler.
      if (!Element.is(target))
        {
        return;
        }

      Element element = Element.as(target);
      // Walks up from the clicked node until it reaches a td whose great-grandparent (tr, tbody,
      // table) is the main table, so clicks on nested markup resolve to their cell; reaching the
      // focus panel's own element means the click was outside the main table, e.g. on a header
      // table.
      while (!element.getTagName().equalsIgnoreCase("td") || !element.getParentElement().getParentElement().getParentElement().equals(table))
        {
        if (panel.getElement().equals(element))
          {
          return;
          }
        element = element.getParentElement();
        }

      TableCellElement cell = TableCellElement.as(element);
      // Index 0 in each direction is the main table's own header row or column, hence the minus
      // one; cell index 3 in row index 2 gives Coordinate(1, 2), with x as row and y as column.
      int col = cell.getCellIndex() - 1;
      int row = TableRowElement.as(cell.getParentElement()).getRowIndex() - 1;
      Coordinate coordinate = new Coordinate(row, col);
      presenter.onClick(coordinate);
      }
    });

    // Sheet tab values are rendered as escaped plain text.
    this.sheetTabBar.setRenderer(SimpleSafeHtmlRenderer.getInstance());
    }

  @Override
  public float getCurrentZoomScale()
    {
    // Cells are never scaled, so the scale stays 1 and the zoom setters below are empty.
    return 1;
    }

  @Override
  public CoordinateDiffSideActivity.CoordinateMapper getCoordinateMapper()
    {
    return null;
    }

  @Override
  public void clearMarkerPanel()
    {
    }

  @Override
  public void setCurrentZoomScale(float currentZoomScale)
    {
    }

  @Override
  public void applyCurrentZoomLevel()
    {
    }

  @Override
  public void applyCurrentZoomScale()
    {
    }

  @Override
  public void setMinZoomScale(float minZoomScale)
    {
    }

  @Override
  public void setMaxZoomScale(float maxZoomScale)
    {
    }

  @Override
  public void setIncrementsZoomScale(float incrementsZoomScale)
    {
    }

  @Override
  public ValueTabBar<String> getSheetTabBar()
    {
    return sheetTabBar;
    }

  @Override
  public void setPresenter(SpreadsheetDiffSideActivity presenter)
    {
    super.setPresenter(presenter);
    // cornerTable is left alone because appendTbody never adds rows to it; only its first cell is
    // resized.
    if (presenter == null)
      {
      // Clean the tables as this view is being left behind.
      cleanTable(table);
      cleanTable(rowTable);
      cleanTable(colTable);
      }
    }

  @Override
  public void setContent(SafeHtml tableHtml, SafeHtml rowHeaderTableHtml, SafeHtml colHeaderTableHtml)
    {
    // Old bodies go first so each table holds at most one tbody, which cleanTable and isContentSet
    // both rely on.
    clearContent();

    // Replaces notPresentWidget if setEmptyContent showed it earlier.
    panel.setWidget(relativePanel);

    // Compute the widths/heights of the first columns in each table. This involves:
    //  1. Append the new rows, and all the headers
    //  2. See the width/height of the first cells
    //  3. Set the width/height of the first cell in all three tables (including the corner table)
    rowTable.addClassName(style.measureTable());
    colTable.addClassName(style.measureTable());
    // Row header table: add one row so we can calculate our width
    appendTbody(rowTable, rowHeaderTableHtml, null, null);
    // Col header table: add one row so we can calculate our height
    appendTbody(colTable, colHeaderTableHtml, null, null);
    // Calculate our dimensions
    int rowHeaderWidth = rowTable.getRows().getItem(0).getCells().getItem(0).getOffsetWidth();
    int colHeaderHeight = colTable.getRows().getItem(0).getCells().getItem(0).getOffsetHeight();
    // Set our dimensions into the tables.
    setFirstCellDimensions(cornerTable, rowHeaderWidth, colHeaderHeight);
    setFirstCellDimensions(rowTable, rowHeaderWidth, colHeaderHeight);
    setFirstCellDimensions(colTable, rowHeaderWidth, colHeaderHeight);
    // Add the rest of the rows of the main table. Since we already computed our dimensions, we can just send them through.
    appendTbody(table, tableHtml, rowHeaderWidth, colHeaderHeight);
    rowTable.removeClassName(style.measureTable());
    colTable.removeClassName(style.measureTable());

    // This will set up the heights so the scroll paddle is correct.
    onResize();
    // Applies the current scroll offset, which clearContent kept, to the freshly filled header
    // tables.
    onScroll();

    // Show the row header table.
    rowTable.getStyle().setVisibility(Style.Visibility.VISIBLE);

    if (deferredScrollToCenter != null)
      {
      // Replayed only after onResize so the scroll range reflects the new content.
      scrollToCenter(deferredScrollToCenter.getX(), deferredScrollToCenter.getY());
      deferredScrollToCenter = null;
      }
    }

  @Override
  public void setEmptyContent()
    {
    panel.setWidget(notPresentWidget);
    // The widget is swapped first so the onResize inside clearContent runs against the empty-sheet
    // layout.
    clearContent();
    }

  @Override
  public void clearContent()
    {
    // Clean the tables but don't remove the views themselves - that will retain their scroll positions.
    cleanTable(table);
    cleanTable(rowTable);
    cleanTable(colTable);

    // Need to do this or the view won't be the correct height.
    onResize();
    }

  @Override
  public ISpreadsheetDiffSideView.IStyle getStyle()
    {
    return style;
    }

  private void cleanTable(TableElement table)
    {
    // No tbody means the table is already empty; only the first tbody is removed, which the assert
    // checks is the only one.
    if (table.getTBodies().getLength() == 0)
      {
      return;
      }

    table.getTBodies().getItem(0).removeFromParent();
    assert table.getTBodies().getLength() == 0;
    }

  private void appendTbody(TableElement table, SafeHtml container, Integer firstCellWidth, Integer firstCellHeight)
    {
    // The HTML is parsed inside a detached div and must form a whole table; only that table's
    // first tbody is moved into the target.
    DivElement scratchDiv = DivElement.as(DOM.createDiv());
    scratchDiv.setInnerSafeHtml(container);
    TableElement scratchTable = TableElement.as(scratchDiv.getFirstChildElement());

    // Header tables pass nulls because they are measured after insertion instead.
    if (firstCellWidth != null && firstCellHeight != null)
      {
      setFirstCellDimensions(scratchTable, firstCellWidth, firstCellHeight);
      }

    table.appendChild(scratchTable.getTBodies().getItem(0));
    }

  /**
   * Set the dimensions of the first cell in the table (the row table, col table, and corner table
   * all have a first cell with the same dimensions).
   */
  private void setFirstCellDimensions(TableElement table, int width, int height)
    {
    Style firstCellStyle = table.getRows().getItem(0).getCells().getItem(0).getStyle();
    firstCellStyle.setWidth(width, Unit.PX);
    firstCellStyle.setHeight(height, Unit.PX);
    }

  private void onScroll()
    {
    int left = scrollPanel.getHorizontalScrollPosition();
    int top = scrollPanel.getVerticalScrollPosition();
    // Shifting by the negated scroll offset keeps headers aligned: scrolling down 120px sets the
    // row table's top to -120px.
    rowTable.getStyle().setTop(-top, Unit.PX);
    colTable.getStyle().setLeft(-left, Unit.PX);
    }

  @Override
  public void onResize()
    {
    super.onResize();

    // Set the height of the table/scroll panel.
    // The business logic for this is interesting; we try to match the height of the table's contents (including native scroll bar),
    // but only up to the client height of the actual Java widget.
    int totalHeight = getElement().getClientHeight();
    int contentDesiredHeight;
    if (isContentSet())
      {
      contentDesiredHeight = table.getOffsetHeight();
      // If we need a horizontal scrollbar, let it appear.
      if (relativePanel.getElement().getOffsetWidth() < table.getOffsetWidth())
        {
        contentDesiredHeight += AbstractNativeScrollbar.getNativeScrollbarHeight();
        }
      }
    else
      {
      // With no content the panel simply fills whatever the tab bar leaves.
      contentDesiredHeight = totalHeight;
      }
    int sheetTabsHeight = sheetTabBarContainer.getOffsetHeight();
    int contentHeight = Math.min(totalHeight - sheetTabsHeight, contentDesiredHeight);
    // When the widget has no height yet (e.g. 0 before attach), the limit is zero or negative, so
    // the desired height is used instead.
    contentHeight = contentHeight <= 0 ? contentDesiredHeight : contentHeight;
    relativePanel.getElement().getStyle().setPropertyPx("height", contentHeight);

    // Clip the indicators to ensure they can never overlap the scroll bars.
    Style scrollClipperStyle = scrollClipper.getStyle();
    Element scrollElement = scrollPanel.getElement();
    // Offset minus client size is the space the native scrollbar takes, so the clipper is inset by
    // that much on the right and bottom.
    scrollClipperStyle.setRight(scrollElement.getOffsetWidth() - scrollElement.getClientWidth(), Unit.PX);
    scrollClipperStyle.setBottom(scrollElement.getOffsetHeight() - scrollElement.getClientHeight(), Unit.PX);
    }

  @Override
  public Pair<String, String> getCellContents(Coordinate coordinate)
    {
    // Add one to ignore headers.
    int row = Math.round(coordinate.getX()) + 1;
    int col = Math.round(coordinate.getY()) + 1;

    TableCellElement cell = getCell(row, col);
    Element cellContentContainer = cell.getFirstChildElement();
    String content;
    // The text is read from the first child element of the cell's first child element; a cell with
    // no child element counts as empty.
    if (cellContentContainer != null)
      {
      Element cellContent = cellContentContainer.getFirstChildElement();
      content = cellContent.getInnerText();
      }
    else
      {
      content = "";
      }
    String alternateContent;
    // A title attribute, when present, supplies the alternate content; otherwise both values are
    // the same text.
    if (cell.hasAttribute("title"))
      {
      alternateContent = cell.getTitle();
      }
    else
      {
      alternateContent = content;
      }

    return Pair.of(content, alternateContent);
    }

  private TableCellElement getCell(int rowIndex, int colIndex) throws IllegalStateException,
      ArrayIndexOutOfBoundsException
    {
    // Throws IllegalStateException when no table body has been inserted yet.
    Preconditions.checkState(isContentSet(), "Content not set yet");
    return getCell(table, rowIndex, colIndex);
    }

  private static TableCellElement getCell(TableElement table, int rowIndex, int colIndex)
    {
    // A missing row or cell comes back as null and is turned into IndexOutOfBoundsException, which
    // CellMarker catches.
    TableRowElement row = table.getRows().getItem(rowIndex);
    if (row == null)
      {
      throw new IndexOutOfBoundsException("No row " + rowIndex + " - max row index is " + table.getRows().getLength());
      }
    TableCellElement cell = row.getCells().getItem(colIndex);
    if (cell == null)
      {
      throw new IndexOutOfBoundsException("No col " + colIndex + " - max col index in this row is " + row.getCells().getLength());
      }
    return cell;
    }

  @Override
  public IMarker addMarker(Coordinate coordinate, String debugId, Integer commentId, Integer defectId)
    {
    // Add one to ignore headers.
    int row = Math.round(coordinate.getX()) + 1;
    int col = Math.round(coordinate.getY()) + 1;
    // The stored row and column already include the header offset, matching the main table's
    // indices.
    return new CellMarker(row, col, debugId);
    }

  @Override
  public void scrollToCenter(float x, float y)
    {
    if (!isContentSet())
      {
      // Stored and replayed by setContent; a later call before content overwrites an earlier one.
      deferredScrollToCenter = new Coordinate(x, y);
      return;
      }

    int row = Math.round(x) + 1;
    int col = Math.round(y) + 1;
    // Clamps to the last row and that row's last cell, so x = 50 in a table of 21 rows (header
    // plus 20) scrolls to row index 20.
    row = Math.min(row, table.getRows().getLength() - 1);
    col = Math.min(col, table.getRows().getItem(row).getCells().getLength() - 1);

    TableCellElement cell = table.getRows().getItem(row).getCells().getItem(col);
    // Target is the cell's centre minus half the viewport: a cell at left 300 and 80px wide in a
    // 400px-wide panel gives 340 - 200 = 140, then clamped to the scroll range.
    Coordinate scrollCoordinate = new Coordinate(cell.getOffsetLeft(), cell.getOffsetTop());
    scrollCoordinate = scrollCoordinate.offset(cell.getOffsetWidth() / 2f, cell.getOffsetHeight() / 2f);
    scrollCoordinate = scrollCoordinate.offset(-(float) scrollPanel.getOffsetWidth() / 2f, -(float) scrollPanel.getOffsetHeight() / 2f);
    scrollCoordinate = scrollCoordinate.constrain(new Coordinate(scrollPanel.getMinimumHorizontalScrollPosition(),
                                                                 scrollPanel.getMinimumVerticalScrollPosition()),
                                                  new Coordinate(scrollPanel.getMaximumHorizontalScrollPosition(),
                                                                 scrollPanel.getMaximumVerticalScrollPosition()));
    scrollPanel.setHorizontalScrollPosition(Math.round(scrollCoordinate.getX()));
    scrollPanel.setVerticalScrollPosition(Math.round(scrollCoordinate.getY()));
    }

  private boolean isContentSet()
    {
    return table.getTBodies().getLength() != 0;
    }

  private String getStyle(UserThreadState state)
    {
    // Maps each thread state to its CSS class through the state's visitor.
    return state.accept(new UserThreadState.IUserThreadStateVisitor<String>()
    {

    @Override
    public String visitNoComment()
      {
      return style.noCommentCell();
      }

    @Override
    public String visitAccepted()
      {
      return style.acceptedCell();
      }

    @Override
    public String visitChatting()
      {
      return style.chattingCell();
      }

    @Override
    public String visitDefectFixed()
      {
      return style.defectFixedCell();
      }

    @Override
    public String visitDefectExternalized()
      {
      return style.defectExternalizedCell();
      }

    @Override
    public String visitDefectOpen()
      {
      return style.defectOpenCell();
      }
    });
    }

  /**
   * Highlights one main-table cell; the row and column count the header row and column.
   */
  private class CellMarker implements IMarker
    {
    private final int row;
    private final int col;
    private UserThreadState state;

    private CellMarker(int row, int col, String debugId)
      {
      this.row = row;
      this.col = col;
      }

    @Override
    public void setState(UserThreadState state)
      {
      // The previous state's class is removed before the new one is added, so a cell carries one
      // state class at a time, and null just clears it.
      if (this.state != null)
        {
        setStyleName(SpreadsheetDiffSideViewImpl.this.getStyle(this.state), false);
        }

      this.state = state;

      if (state != null)
        {
        setStyleName(SpreadsheetDiffSideViewImpl.this.getStyle(state), true);
        }
      }

    @Override
    public void setSelected(boolean selected)
      {
      // Selection also marks the row's header cell in the main table and the row table, and the
      // column's header cell in the main table and the column table; the column bound is checked
      // against the first row's cell count.
      setStyleName(style.selectedCell(), selected);
      if (row < table.getRows().getLength() && col < table.getRows().getItem(0).getCells().getLength())
        {
        setStyleName(table, row, 0, style.selectedCell(), selected);
        setStyleName(rowTable, row, 0, style.selectedCell(), selected);
        setStyleName(table, 0, col, style.selectedCell(), selected);
        setStyleName(colTable, 0, col, style.selectedCell(), selected);
        }
      }

    private void setStyleName(String className, boolean add)
      {
      setStyleName(table, row, col, className, add);
      }

    private void setStyleName(TableElement table, int row, int col, String className, boolean add)
      {
      // Does nothing before content is set, and this class never reapplies those classes later.
      if (!isContentSet())
        {
        return;
        }

      TableCellElement cell;
      try
        {
        cell = getCell(table, row, col);
        }
      catch (IndexOutOfBoundsException e)
        {
        // Cells outside the table are skipped, and the skip is only logged at fine level.
        LOGGER.fine("Not showing marker at (" + row + "," + col + ") because it's outside of spreadsheet page bounds");
        return;
        }

      if (add)
        {
        cell.addClassName(className);
        }
      else
        {
        cell.removeClassName(className);
        }
      }

    @Override
    public void remove()
      {
      // Clears selection first, then the state class, leaving the cell unstyled.
      setSelected(false);
      setState(null);
      }
    }

  /**
   * CSS class names bound from the UiBinder template for this view.
   */
  interface IStyle extends ISpreadsheetDiffSideView.IStyle, CssResource
    {
    String measureTable();
    String selectedCell();
    String noCommentCell();
    String acceptedCell();
    String chattingCell();
    String defectFixedCell();
    String defectExternalizedCell();
    String defectOpenCell();
    }

  interface SpreadsheetDiffSideViewImplUiBinder extends UiBinder<Widget, SpreadsheetDiffSideViewImpl>
    {
    }
  }
