/*
 * Default rendering for data types: text is the value's toString(), so a null value throws, and
 * XML is that text XML-encoded through getAsText.
 */
package com.welvitro.metadata;

import com.welvitro.html.HtmlWriter;

import java.util.Properties;

public abstract class DataTypeBase implements IDataType {

	public String getAsText(Object obj) {
		return obj.toString();
	}

	public String getAsXml(Object obj, Properties attributes) {
		return HtmlWriter.xmlEncode(getAsText(obj));
	}

} // End of class.
