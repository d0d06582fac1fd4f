/*
 * Rewrites raw defect row values for display. initialize must run first to record where the file,
 * location and locator-type columns sit; until then every index is INCORRECT_INDEX and
 * replaceValues changes nothing. replaceValues then edits the given array in place.
 */
package com.welvitro.ccollab.report.customizable.defect;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.report.PositionUtils;
import com.welvitro.database.IDatabaseDialect;

import java.util.List;

public class ColumnValuesReplacer {
  private static final int INCORRECT_INDEX = -1;
  private int indexOfFile = INCORRECT_INDEX;
  private int indexOfLocation = INCORRECT_INDEX;
  private int indexOfLocationType = INCORRECT_INDEX;

  /**
   * Columns are matched by identity with the singleton instances. Invisible columns are skipped,
   * so they never claim an index.
   */
  public void initialize(List<IDbColumn> dbColumnsList) {
    for (int index = 0; index < dbColumnsList.size(); index++) {
      IDbColumn column = dbColumnsList.get(index);
      if (column instanceof IDbColumnInvisible) {
        continue;
      }
      if (column == DefectDbColumnSingletons.DEFECT_FILE) {
        indexOfFile = index;
      }
      else if (column == DefectDbColumnSingletons.DEFECT_LOCATION) {
        indexOfLocation = index;
      }
      else if (column == DefectDbColumnSingletons.DEFECT_LOCATOR_TYPE) {
        indexOfLocationType = index;
      }
    }
  }

  public void replaceValues(Engine engine, IDatabaseDialect dialect, Object[] values) {
    // A null file is shown as "[Overall]".
    if (indexOfFile != INCORRECT_INDEX && values[indexOfFile] == null) {
      values[indexOfFile] = "[Overall]";
    }

    // A location that converts to 0 is shown as "[Overall]".
    if (indexOfLocation != INCORRECT_INDEX && dialect.convertSqlToInteger(values[indexOfLocation]) == 0) {
      values[indexOfLocation] = "[Overall]";
    }

    // Needs both the type and the location column. The type text, compared ignoring case, decides
    // whether the numeric location becomes a coordinate locator or a cell locator through
    // PositionUtils. Any other type keeps the raw value.
    if (indexOfLocationType != INCORRECT_INDEX && indexOfLocation != INCORRECT_INDEX) {
      String coordinateTypeName = LocatorType.COORDINATE.getDisplayName();
      String cellTypeName = LocatorType.CELL.getDisplayName();
      String columnName = dialect.convertSqlToString(values[indexOfLocationType]);
      if (coordinateTypeName.equalsIgnoreCase(columnName)) {
        int lineNumber = dialect.convertSqlToInteger(values[indexOfLocation]);
        values[indexOfLocation] = PositionUtils.getCoordinateLocator(engine, lineNumber);
      }
      else if (cellTypeName.equalsIgnoreCase(columnName)) {
        int lineNumber = dialect.convertSqlToInteger(values[indexOfLocation]);
        values[indexOfLocation] = PositionUtils.getCellLocator(engine, lineNumber);
      }
    }
  }
}
