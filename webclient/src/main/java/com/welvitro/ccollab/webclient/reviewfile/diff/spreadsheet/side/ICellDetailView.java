/*
 * Receives the selected cell's content and its alternate form for display.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side;

public interface ICellDetailView {

    void setSelectedCellContent(String content, String alternateContent);

}
