package com.welvitro.metadata;

/**
 * Convenience class for accessing often used data type classes.
 * 
 * For the sake of simplicity in code, this class is declared final, 
 * and all member data are declared public and final. Plugin writers 
 * should look for possible side-effects caused by possibly shared 
 * and modified meta-data types and values and can extend the classes 
 * as they wish if needed.
 */
public final class DataTypeUtils {

	/**
	 * Single shared instances for all callers. None of these types keeps instance fields, and the
	 * number formats lock their shared statics. Date types are absent because DataTypeDateTime
	 * needs a timezone per instance.
	 */
	public static final DataTypeString dataTypeString = new DataTypeString();
	public static final DataTypeStringBig dataTypeStringBig = new DataTypeStringBig();
	public static final DataTypeInteger dataTypeInteger = new DataTypeInteger();
	public static final DataTypeFloat dataTypeFloat = new DataTypeFloat();
	public static final DataTypeDuration dataTypeDuration = new DataTypeDuration();
	public static final DataTypeDurationSecs dataTypeDurationSecs = new DataTypeDurationSecs();
	
} // End of class.
