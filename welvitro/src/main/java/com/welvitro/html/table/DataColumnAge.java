/*
 * Right-aligned column whose values are rendered through the duration data type, so text, HTML and
 * XML all use DataTypeUtils.dataTypeDuration.
 */
package com.welvitro.html.table;

import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.metadata.IDataType;

public class DataColumnAge extends DataColumn {

	public DataColumnAge() {
		super();
		setAlignHoriz(HorizontalAlignment.RIGHT);
	}
	
    public DataColumnAge(String title) {
    	super(title);
    	setAlignHoriz(HorizontalAlignment.RIGHT);
    }
    
    @Override
	public IDataType getDataType() {
		return DataTypeUtils.dataTypeDuration;
	}
    
}
