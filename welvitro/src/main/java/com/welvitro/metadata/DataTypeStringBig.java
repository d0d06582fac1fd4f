/*
 * Same conversion and rendering as DataTypeString; only the title and description differ.
 */
package com.welvitro.metadata;

public class DataTypeStringBig extends DataTypeString {
	
	public DataTypeStringBig() {}
	
	public String getTitle() {
		return "String (Big)";
	}
	
	public String getDescription() {
		return "Multi-lined, potentially large amount of string data";
	}
	
}
