/*
 * Column that always reports it can wrap, whatever setWrap was given, and renders values through
 * DataTypeUtils.dataTypeStringBig.
 */
package com.welvitro.html.table;

import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.metadata.IDataType;

public class DataColumnFormatted extends DataColumn {

    public DataColumnFormatted() {
        super();
    }

    public DataColumnFormatted(String title)
    {
        super(title);
    }

    @Override
    public boolean canWrap() {
        return true;
    }

    @Override
    public IDataType getDataType()
    {
        return DataTypeUtils.dataTypeStringBig;
    }
	
}
