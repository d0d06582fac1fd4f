/*
 * Single-line string type: conversion returns the text unchanged, including null. Display shows
 * null as "", and the inherited XML rendering encodes that text.
 */
package com.welvitro.metadata;

public class DataTypeString extends DataTypeBase {
	
	public DataTypeString() {}

	public String getTitle() {
		return "String";
	}
	
	public String getDescription() {
		return "Single line of string data";
	}

	public Object convertFromString(String text, Object defaultValue) {
		return text;
	}

	public String getAsText(Object object) {
		if (object == null)
			return "";
		else
			return object.toString();
	}

} // End of class.
