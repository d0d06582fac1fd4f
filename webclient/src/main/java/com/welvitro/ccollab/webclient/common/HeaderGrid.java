/*
 * Adds to a Grid only a header row count, fixed at construction. Nothing here checks it against
 * the grid's actual number of rows.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.user.client.ui.Grid;

/**
 * Grid whose first rows are header rows. Subclasses leave those rows out of the styling they
 * give the body rows.
 */
public class HeaderGrid extends Grid {

  private final int numHeaderRows;

  public HeaderGrid(int numHeaderRows) {
    this.numHeaderRows = numHeaderRows;
  }

  /**
   * @return the number of rows, counted from the top, that are header rows
   */
  public int getHeaderRowCount() {
    return numHeaderRows;
  }
}
