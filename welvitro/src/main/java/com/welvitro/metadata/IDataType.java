package com.welvitro.metadata;

import java.util.Properties;

/**
 * A data type converts stored strings to values and renders values as text or XML. getAsXml may
 * add entries to the Properties it receives: DataTypeChoice sets "title" and DataTypeDuration sets
 * "seconds". A null value makes several implementations throw rather than return text.
 */
public interface IDataType {
	
	/**
	 * Returns a brief human-readable and possibly localized title
	 * for this data type. The title is short enough to be used
	 * in widgets while showing the type's content.
	 */
	public abstract String getTitle();

	/**
	 * Returns a short human-readable and possibly localized description
	 * for this data type. The description is short enough to be used
	 * as mouse-over text.
	 */
	public abstract String getDescription();

	
	/**
	 * Tries to convert data stored as a plain string to an internal value.
	 * If the conversion should fail, this method shall return the
	 * default value.
	 */
	public Object convertFromString(String text, Object defaultValue);
	
	/**
	 * Returns the value, interpreted by this data type, as a plain text.
	 */
	public String getAsText(Object obj);
	
	/**
	 * Returns the value, interpreted by this data type, as XML-encoded
	 * text. Usually, getAsText() can be called and the result
	 * passed through HtmlWriter.xmlEncode() for this. Attributes
	 * that are to be added to the element this value is placed in
	 * may be added to the "Properties" argument.
	 */
	public String getAsXml(Object obj, Properties attributes);

} // End of interface.
