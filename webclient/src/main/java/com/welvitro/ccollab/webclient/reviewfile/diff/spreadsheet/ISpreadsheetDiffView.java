package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet;

import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.ISpreadsheetDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side.SpreadsheetDiffSideActivity;

/**
 * Interface for the spreadsheet diff view.
 */
@ImplementedBy(SpreadsheetDiffViewImpl.class)
public interface ISpreadsheetDiffView extends ICoordinateDiffView<ISpreadsheetDiffView, SpreadsheetDiffActivity, ISpreadsheetDiffSideView, SpreadsheetDiffSideActivity> {

  /**
   * {@inheritDoc}
   */
  @Override
  ISpreadsheetDiffSideView getLeft();

  /**
   * {@inheritDoc}
   */
  @Override
  ISpreadsheetDiffSideView getRight();

  /**
   * Returns the "ignore empty cells" option.
   *
   * @return a {@link HasValue} containing the current value of the option
   */
  HasValue<Boolean> getIgnoreEmptyCellsOption();

  /**
   * Returns the "evaluate formulas" option.
   *
   * @return a {@link HasValue} containing the current value of the option
   */
  HasValue<Boolean> getEvaluateFormulasOption();

  /**
   * Returns the "evaluate formulas in cell detail" option.
   *
   * @return a {@link HasValue} containing the current value of the option
   */
  HasValue<Boolean> getCellDetailEvaluateFormulasToggle();

  /**
   * Sets the contents of the cell detail view when the cell detail belongs over the version (i.e. over the side that the
   * cell content belongs to).
   *
   * @param cellDetailContent      the content to set the cell detail to
   * @param alternateCellDetailContent the content to set if "evaluate formulas in cells" is toggled
   */
  void setCellDetailOver(String cellDetailContent, String alternateCellDetailContent);

  /**
   * Sets the contents of the cell detail view when the cell detail belongs under the version (i.e. over the side that
   * the cell content does not belong)
   *
   * @param cellDetailContent      the content to set the cell detail to
   * @param alternateCellDetailContent the content to set if "evaluate formulas in cells" is toggled
   */
  void setCellDetailUnder(String cellDetailContent, String alternateCellDetailContent);
}
