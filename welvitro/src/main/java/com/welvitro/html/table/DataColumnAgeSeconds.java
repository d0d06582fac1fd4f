/*
 * Same right-aligned age column, but values are rendered through
 * DataTypeUtils.dataTypeDurationSecs instead of the plain duration type.
 */
package com.welvitro.html.table;

import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.metadata.IDataType;

public class DataColumnAgeSeconds extends DataColumnAge {

    public DataColumnAgeSeconds(String string) {
        super(string);
    }

    @Override
    public IDataType getDataType() {
        return DataTypeUtils.dataTypeDurationSecs;
    }

}
