package com.welvitro.ccollab.webclient.common;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.Widget;

/**
 * Grid that has auto update of the style class names for each row, column and cell, used when the
 * Grid is dynamically updated and we need even/odd, first/last styles.
 * <p/>
 * The added style names need to be style classes so that they don't overwrite the currently used
 * Grid style.
 */
public class StyledGrid extends HeaderGrid {

  public static final String FIRST = "first";
  public static final String LAST = "last";
  public static final String EVEN = "even";
  public static final String ODD = "odd";

  public static final String ROW = "Row";
  public static final String COLUMN = "Column";

  /**
   * Class names are prefix + ROW or COLUMN, e.g. "firstRow" or "oddColumn". Removal walks this
   * list.
   */
  private static final String[] PREFIXES = new String[] {FIRST, LAST, EVEN, ODD};

  /**
   * True if an update has been scheduled and has not run yet, false otherwise.
   */
  private boolean updateScheduled = false;

  /**
   * Default constructor, with no header rows.
   */
  public StyledGrid() {
    super(0);
  }

  /**
   * Constructor that takes the number of header rows as parameter. Header row styles are managed
   * separately from the body styles names.
   */
  public StyledGrid(int numHeaderRows) {
    super(numHeaderRows);
  }

  /**
   * Schedules removal and re-creation of all the added style class names at the end of the current
   * execution stack. Only the first scheduled request will be registered until the update is
   * completed.
   */
  private void scheduleStyleUpdate() {
    // Any number of structural changes in one event turn collapse into a single restyle.
    if (updateScheduled) {
      return;
    }

    // scheduleFinally runs after the current code finishes, so a burst of inserts is complete
    // before classes are computed.
    Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        // guarantee that scroll position can stay the way it was by using
        // a helper method.
        WebClientUtils.preserveScroll(new Runnable() {
          @Override
          public void run() {
            removeStyleClasses();
            addStyleClasses();
            updateScheduled = false;
          }
        });
      }
    });

    // Safe to set after scheduling, because the command runs later, not inside this call.
    updateScheduled = true;
  }

  /**
   * Remove the possible style class names for all the rows, columns and cells in the grid.
   */
  private void removeStyleClasses() {
    HTMLTable.RowFormatter rowFormatter = getRowFormatter();
    HTMLTable.ColumnFormatter columnFormatter = getColumnFormatter();
    HTMLTable.CellFormatter cellFormatter = getCellFormatter();

    int numHeaderRows = getHeaderRowCount();
    int numRows = getRowCount();
    int numCols = getColumnCount();
    for (String prefix : PREFIXES) {
      // Header rows never get or lose row classes. Column classes apply to the whole column.
      for (int row = numHeaderRows; row < numRows; row++) {
        rowFormatter.removeStyleName(row, prefix + ROW);
      }
      for (int col = 0; col < numCols; col++) {
        columnFormatter.removeStyleName(col, prefix + COLUMN);
      }
      for (int row = numHeaderRows; row < numRows; row++) {
        for (int col = 0; col < numCols; col++) {
          cellFormatter.removeStyleName(row, col, prefix + ROW);
          cellFormatter.removeStyleName(row, col, prefix + COLUMN);
        }
      }
    }
  }

  /**
   * Adds the style class names for all the rows, columns and cells of the grid.
   */
  private void addStyleClasses() {
    int numHeaderRows = getHeaderRowCount();
    int numRows = getRowCount();
    // With no body rows, no row classes are added at all.
    if (numRows - numHeaderRows > 0) {
      HTMLTable.RowFormatter rowFormatter = getRowFormatter();
      rowFormatter.addStyleName(numHeaderRows, FIRST + ROW);
      for (int row = numHeaderRows; row < numRows; row++) {
        // Parity counts from the first body row. With 1 header row, grid row 1 is "evenRow" and
        // row 2 is "oddRow".
        rowFormatter.addStyleName(row, ((row - numHeaderRows) % 2 == 0 ? EVEN : ODD) + ROW);
      }
      // A single body row gets both "firstRow" and "lastRow".
      rowFormatter.addStyleName(numRows - 1, LAST + ROW);
    }

    int numCols = getColumnCount();
    if (numCols > 0) {
      HTMLTable.ColumnFormatter columnFormatter = getColumnFormatter();
      columnFormatter.addStyleName(0, FIRST + COLUMN);
      for (int col = 0; col < numCols; col++) {
        columnFormatter.addStyleName(col, (col % 2 == 0 ? EVEN : ODD) + COLUMN);
      }
      columnFormatter.addStyleName(numCols - 1, LAST + COLUMN);
    }

    HTMLTable.CellFormatter formatter = getCellFormatter();
    for (int row = numHeaderRows; row < numRows; row++) {
      for (int col = 0; col < numCols; col++) {
        // Each cell repeats its row and column classes. In a grid with one body cell, that cell
        // gets all six: firstRow, firstColumn, evenRow, evenColumn, lastRow and lastColumn.
        if (row == numHeaderRows) {
          formatter.addStyleName(row, col, FIRST + ROW);
        }
        if (col == 0) {
          formatter.addStyleName(row, col, FIRST + COLUMN);
        }

        formatter.addStyleName(row, col, ((row - numHeaderRows) % 2 == 0 ? EVEN : ODD) + ROW);
        formatter.addStyleName(row, col, (col % 2 == 0 ? EVEN : ODD) + COLUMN);

        if (row == numRows - 1) {
          formatter.addStyleName(row, col, LAST + ROW);
        }
        if (col == numCols - 1) {
          formatter.addStyleName(row, col, LAST + COLUMN);
        }
      }
    }
  }

  /**
   * Every structural change schedules a restyle. Changing cell content does not.
   */
  @Override
  protected void insertCell(int row, int col) {
    super.insertCell(row, col);
    scheduleStyleUpdate();
  }

  @Override
  protected void removeCell(int row, int col) {
    super.removeCell(row, col);
    scheduleStyleUpdate();
  }

  @Override
  protected void insertCells(int row, int col, int num) {
    super.insertCells(row, col, num);
    scheduleStyleUpdate();
  }

  @Override
  public int insertRow(int beforeRow) {
    int rowIndex = super.insertRow(beforeRow);
    scheduleStyleUpdate();
    return rowIndex;
  }

  @Override
  public void removeRow(int row) {
    super.removeRow(row);
    scheduleStyleUpdate();
  }

  @Override
  public void resizeRows(int rows) {
    super.resizeRows(rows);
    scheduleStyleUpdate();
  }

  @Override
  public void resizeColumns(int cols) {
    super.resizeColumns(cols);
    scheduleStyleUpdate();
  }

  /**
   * Find the row number for a specific widget, given a grid object and the widget.
   *
   * @param grid Grid object containing the widget
   * @param widget Widget object to find
   * @return integer row index
   */
  public static int getRow(Grid grid, Widget widget) {
    // Walks up from the widget's parent to the grid. Rows of nested tables are skipped, because
    // their body's parent is not this grid.
    Element element = widget.getElement().getParentElement();
    Element gridElement = grid.getElement();
    while (element != null && !element.equals(gridElement)) {
      if (element instanceof TableRowElement) {
        TableRowElement tableRowElement = (TableRowElement) element;
        Element tableBodyElement = tableRowElement.getParentElement();
        Element tableElement = tableBodyElement == null ? null : tableBodyElement.getParentElement();
        if (gridElement.equals(tableElement)) {
          // The index is relative to the row's section element. Returns -1 below when the widget
          // is not inside this grid.
          return tableRowElement.getSectionRowIndex();
        }
      }
      element = element.getParentElement();
    }
    return -1;
  }
}
