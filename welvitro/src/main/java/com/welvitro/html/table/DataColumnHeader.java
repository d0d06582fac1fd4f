/*
 * Column marked as a header, with isHeader returning true; it uses the same plain string data type
 * as DataColumn, so only that flag differs.
 */
package com.welvitro.html.table;

import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.metadata.IDataType;

/**
 * Column used for displaying data in Column Headers.
 */
public class DataColumnHeader extends DataColumn {

    public DataColumnHeader() {
        super();
    }

    public DataColumnHeader(String title)
    {
        super(title);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public IDataType getDataType() {
        return DataTypeUtils.dataTypeString;
    }
}
