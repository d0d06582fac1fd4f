/*
 * Declares what the spreadsheet side activity needs from its view. That covers setting or clearing
 * the rendered table together with its row and column header tables, reading a cell's content
 * pair, the sheet tab bar, and CSS classes for marking tabs.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side;

import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.webclient.common.IValueTabBar;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.ICoordinateDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;
import com.welvitro.collections.Pair;

@ImplementedBy(SpreadsheetDiffSideViewImpl.class)
public interface ISpreadsheetDiffSideView
      extends
      ICoordinateDiffSideView<ISpreadsheetDiffSideView, SpreadsheetDiffSideActivity> {

   void setContent(SafeHtml tableHtml, SafeHtml rowHeaderTableHtml, SafeHtml colHeaderTableHtml);

   void setEmptyContent();

   void clearContent();

   /**
    * The activity shows the first string as content and the second as alternate content.
    */
   Pair<String, String> getCellContents(Coordinate coordinate);

   IValueTabBar<String> getSheetTabBar();

   IStyle getStyle();

   interface IStyle extends CssResource {
      String addedSheet();

      String deletedSheet();
   }
}
