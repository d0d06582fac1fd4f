/*
 * Filters and merges report rows for multi-select custom fields. Rows are collected with addRow,
 * one array per result row, and element 0 of each row is its id; one id may arrive on several
 * rows, each carrying one value of a multi-select field. The constructor finds which report
 * columns have a multi-select filter and pairs each column index with its filter in two parallel
 * lists. getMergedTable keeps only the ids that satisfy every such filter and folds each id's rows
 * into one, joining differing values with a comma. getCroppedTable can afterwards drop columns by
 * index.
 */
package com.welvitro.ccollab.report.customizable;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.DbFilterMultiSelect;
import com.welvitro.html.form.MultiSelectFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MultiSelectFieldReportHelper {
  private static final int INCORRECT_INDEX = -1;
  private static final String FILTER_STRING = "Filter";
  private static final String STRING_DELIMITER = ", ";
  private static final int COLUMN_ID_INDEX = 0;

  /**
   * Raw rows in the order they were added. Merging never changes them, because getMergedTable
   * writes only into clones.
   */
  private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
  /**
   * Positions of the multi-select columns. Entry i pairs with entry i of multiSelectFilters,
   * because both lists are filled together in setMultiSelectColumnIndexes.
   */
  private final ArrayList<Integer> multiSelectColumnIndexes = new ArrayList<Integer>();
  private final Engine engine;
  /**
   * True when the list from getFilters(true) holds any DbFilterMultiSelect. This makes
   * getMergedTable filter even when no filter token matched a column.
   */
  private boolean isMultiSelectFilterSelected = false;
  private List<IDbFilter> multiSelectFilters = new ArrayList<IDbFilter>();
  private final List<IDbColumn> reportColumns;
  private Set<Object> matchingIDs = new HashSet<Object>();

  public MultiSelectFieldReportHelper(Engine engine, AbstractDynReport report, boolean useReportAccess,
                                      boolean hasRestrictAccessColumn) {
    this.engine = engine;
    // When either access flag is set, the last report column is left out, so rows given to addRow
    // must have one value fewer. For example, 5 columns give subList(0, 4), which keeps the first
    // 4.
    if (!useReportAccess && !hasRestrictAccessColumn) {
      reportColumns = report.getColumns(true);
    }
    else {
      int index = report.getColumns(true).size() - 1;
      reportColumns = report.getColumns(true).subList(0, index);
    }
    // Must run after reportColumns is set, because the index lookup searches that list.
    setMultiSelectColumnIndexes(report);
    setIsMultiSelectFilterSelected(report);
  }

  private boolean containsMultiSelectColumns() {
    return multiSelectColumnIndexes != null && multiSelectColumnIndexes.size() > 0;
  }

  public ArrayList<Object[]> getMergedTable() {
    // Returns the rows list itself, not a copy, when it is empty, or when there are no
    // multi-select columns and no multi-select filter applies.
    if ((rows.size() == 0) || (!containsMultiSelectColumns()) && (!isMultiSelectFilterSelected)) {
      return rows;
    }
    ArrayList<Object[]> mergedTable = new ArrayList<Object[]>();
    matchingIDs = getMatchingIDs();
    // Rows whose id passes the filters are kept in first-seen order. The first row for an id is
    // cloned, later rows with that id only add their multi-select values to the clone. For
    // example, rows (7, "A") and (7, "B"), with column 1 multi-select, become one row (7, "A, B").
    for (Object[] row : rows) {
      Object columnPrimaryKey = row[COLUMN_ID_INDEX];
      if (matchingIDs.contains(columnPrimaryKey)) {
        int index = getIndexByRowId(mergedTable, columnPrimaryKey);
        if (index != INCORRECT_INDEX) {
          appendCustomFieldColumnsDataFromOtherRow(mergedTable.get(index), row);
        }
        else {
          mergedTable.add(row.clone());
        }
      }
    }
    return mergedTable;
  }

  /**
   * Intersects the id sets matched for each multi-select column: the first column's set seeds the
   * result and each later column narrows it with retainAll. With no multi-select columns the loop
   * does nothing and every id is returned.
   */
  private Set<Object> getMatchingIDs() {
    Set<Object> matchingIDs = new HashSet<Object>();
    boolean isFillMatchingIDs = false;

    if (!containsMultiSelectColumns()) {
      matchingIDs = getAllUniqueIds();
    }

    assert (multiSelectColumnIndexes != null);
    for (int i = 0; i < multiSelectColumnIndexes.size(); i++) {
      int columnIndex = multiSelectColumnIndexes.get(i);
      IDbFilter columnFilter = multiSelectFilters.get(i);

      Set<Object> matchingIds = getMatchingIdsForColumn(columnIndex, columnFilter);

      if (!isFillMatchingIDs) {
        matchingIDs.addAll(matchingIds);
        isFillMatchingIDs = true;
      }
      else {
        matchingIDs.retainAll(matchingIds);
      }
    }

    return matchingIDs;
  }


  /**
   * Within one column an id must match every selected item, not just one. Each item yields the ids
   * of rows whose value text equals the item's display name, and these sets are intersected.
   * Because each raw row holds one value, id 7 with rows "A" and "B" still passes a selection of A
   * and B. With nothing selected every id passes, and blank names or values never match.
   */
  private Set<Object> getMatchingIdsForColumn(int columnIndex, IDbFilter columnFilter) {
    Set<Object> matchingIdsForColumn = new HashSet<Object>();
    boolean isFillMatchingIdsForColumn = false;
    // The cast relies on the filter's form input being a MultiSelectFilter; only
    // DbFilterMultiSelect filters are stored in multiSelectFilters.
    MultiSelectFilter multiSelectFilter = (MultiSelectFilter)columnFilter.getFormInput(engine);
    Set<IDropDownItem> multiSelectFilterSelectedItems = multiSelectFilter.getSelectedItems();

    if (multiSelectFilterSelectedItems == null || multiSelectFilterSelectedItems.size() == 0) {
      matchingIdsForColumn.addAll(getAllUniqueIds());
    }
    else {
      for (IDropDownItem selectedItem : multiSelectFilterSelectedItems) {
        String selectedItemName = selectedItem.getDisplayName();
        Set<Object> matchingIdsForSelectedItem = new HashSet<Object>();
        for (Object[] row : rows) {
          String columnValueString = row[columnIndex] == null ? null : row[columnIndex].toString();
          if (!StringUtils.isBlank(selectedItemName) && !StringUtils.isBlank(columnValueString) && columnValueString.equals(
              selectedItemName)) {
            matchingIdsForSelectedItem.add(row[0]);
          }
        }
        if (!isFillMatchingIdsForColumn) {
          matchingIdsForColumn.addAll(matchingIdsForSelectedItem);
          isFillMatchingIdsForColumn = true;
        }
        else {
          matchingIdsForColumn.retainAll(matchingIdsForSelectedItem);
        }
      }
    }
    return matchingIdsForColumn;
  }

  private Set<Object> getAllUniqueIds() {
    Set<Object> allUniqueIds = new HashSet<Object>();

    for (Object[] row : rows) {
      allUniqueIds.add(row[0]);
    }
    return allUniqueIds;
  }

  /**
   * Only multi-select columns are merged; other columns keep the destination's value. A null on
   * either side leaves that column of the destination unchanged.
   */
  private void appendCustomFieldColumnsDataFromOtherRow(Object[] destinationRow, Object[] sourceRow) {
    if (!containsMultiSelectColumns()) {
      return;
    }

    for (Integer columnIndex : multiSelectColumnIndexes) {
      boolean isColumnsEmpty = destinationRow[columnIndex] == null || sourceRow[columnIndex] == null;
      if (isColumnsEmpty) {
        continue;
      }

      String destinationColumnValue = destinationRow[columnIndex].toString();
      String sourceColumnValue = sourceRow[columnIndex].toString();
      // Skips a value whose text already occurs anywhere in the destination text, so repeated rows
      // add nothing.
      if (destinationColumnValue.contains(sourceColumnValue)) {
        continue;
      }
      String columnValue = destinationColumnValue + STRING_DELIMITER + sourceRow[columnIndex];
      destinationRow[columnIndex] = columnValue;
    }
  }

  /**
   * Linear search on element 0. A null id always gives INCORRECT_INDEX, so rows with a null id are
   * never merged with each other.
   */
  private int getIndexByRowId(ArrayList<Object[]> rows, Object rowId) {
    if (rowId != null) {
      for (int i = 0; i < rows.size(); i++) {
        Object currentRowId = rows.get(i)[0];
        if (currentRowId != null && currentRowId.equals(rowId)) {
          return i;
        }
      }
    }
    return INCORRECT_INDEX;
  }

  private void setIsMultiSelectFilterSelected(AbstractDynReport report) {
    List<IDbFilter> applicableFilters = report.getFilters(true);
    if (applicableFilters == null || applicableFilters.size() <= 0) {
      return;
    }
    for (IDbFilter applicableFilter : applicableFilters) {
      if (applicableFilter instanceof DbFilterMultiSelect) {
        isMultiSelectFilterSelected = true;
        return;
      }
    }
  }

  /**
   * Only multi-select filters whose token maps to a report column are recorded; the others are
   * ignored.
   */
  private void setMultiSelectColumnIndexes(AbstractDynReport report) {
    List<IDbFilter> allFilters = report.getFilters(false);
    for (IDbFilter filter : allFilters) {
      if (filter instanceof DbFilterMultiSelect) {
        int indexOfMultiSelectColumn = getIndexOfMultiSelectColumn(filter);
        if (indexOfMultiSelectColumn != INCORRECT_INDEX) {
          multiSelectColumnIndexes.add(indexOfMultiSelectColumn);
          multiSelectFilters.add(filter);
        }
      }
    }
  }

  /**
   * Derives the column token by cutting the length of "Filter" off the end of the filter token, so
   * "severityFilter" becomes "severity". It then returns the first column whose token equals that
   * text, ignoring case. A blank result, or a blank column token met during the search, throws
   * RuntimeException.
   */
  private int getIndexOfMultiSelectColumn(IDbFilter filter) {
    int rowSize = reportColumns.size();
    String filterToken = filter.getToken();
    int filterShortTokenLength = filterToken.length() - FILTER_STRING.length();

    String filterShortToken = filterToken.substring(0, filterShortTokenLength);
    if (StringUtils.isBlank(filterShortToken)) {
      String filterTitle = filter.getTitle();
      throw new RuntimeException("Filter " + filterTitle + " short token is null");
    }

    for (int index = 0; index < rowSize; index++) {
      String columnToken = reportColumns.get(index).getToken();
      if (StringUtils.isBlank(columnToken)) {
        String columnTitle = reportColumns.get(index).getDataColumn().getTitle();
        throw new RuntimeException("Column " + columnTitle + " token is null");
      }
      if (filterShortToken.equalsIgnoreCase(columnToken)) {
        return index;
      }
    }
    return INCORRECT_INDEX;
  }

  /**
   * The array is stored as given. Its length must equal the number of report columns chosen in the
   * constructor.
   */
  public final void addRow(Object... row) {
    if (row.length != reportColumns.size()) {
      throw new RuntimeException("Items in row = " + row.length + "; num columns = " + reportColumns.size());
    }
    rows.add(row);
  }

  /**
   * Returns a new table without the listed column indexes. For example, a 5-value row with indexes
   * [1, 3] keeps values 0, 2 and 4. A null table gives null, and a null index list gives an empty
   * table.
   */
  public ArrayList<Object[]> getCroppedTable(ArrayList<Object[]> mergedTable, ArrayList<Integer> missingColumnsIndexes) {
    if (mergedTable == null) {
      return null;
    }
    ArrayList<Object[]> croppedTable = new ArrayList<Object[]>();
    if (missingColumnsIndexes != null) {
      for (Object[] row : mergedTable) {
        int croppedTableSize = row.length - missingColumnsIndexes.size();
        Object[] croppedRow = new Object[croppedTableSize];
        int croppedIndex = 0;
        for (int i = 0; i < row.length; i++) {
          if (!missingColumnsIndexes.contains(i)) {
            croppedRow[croppedIndex++] = row[i];
          }
        }
        croppedTable.add(croppedRow);
      }
    }
    return croppedTable;
  }
}
