/*
 * Extends GWT's default cell table row builder to add a tooltip. After the default row attributes
 * are added, each row's title is set to all of its column values joined together.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader.tablecombobox;

import com.google.common.base.Joiner;
import com.google.gwt.dom.builder.shared.TableRowBuilder;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.DefaultCellTableBuilder;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;

import java.util.List;

/**
 * Builds the rows of the commits list. The last column (the description) is cut to the width of
 * the list, so each row carries its whole text as its hover title.
 */
public class CommitsCellTableBuilder extends DefaultCellTableBuilder<IFileChangeData> {

    /**
     * Joins with a spaced en dash and drops null values, so the values "a", null and "b" give "a –
     * b".
     */
    private static final Joiner COLUMN_JOINER = Joiner.on(" \u2013 ").skipNulls();

    public CommitsCellTableBuilder(CellTable<IFileChangeData> cellTable) {
        super(cellTable);
    }

    @Override
    protected void addRowAttributes(TableRowBuilder row, IFileChangeData fileChangeData) {
        super.addRowAttributes(row, fileChangeData);
        // A null row object, or a null or empty list, leaves the row without a title.
        List<String> columnValues = fileChangeData == null ? null : fileChangeData.getColumnValues();
        if (columnValues != null && !columnValues.isEmpty()) {
            row.title(COLUMN_JOINER.join(columnValues));
        }
    }
}
