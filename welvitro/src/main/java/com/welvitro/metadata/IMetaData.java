package com.welvitro.metadata;

import com.welvitro.html.form.IFormInput;

/**
 * Describes one meta-data element: a label, an optional description, the IDataType that converts
 * and renders its values, and a factory for its form input. Per the contracts below,
 * getDescription may return null, and every createFormInput call yields an independent input whose
 * starting value must be set as a raw value.
 */
public interface IMetaData {
	
	/**
	 * Returns a brief human-readable title (label) for this meta-data description.
	 * The returned string is an UI-appropriate title for this meta-data element,
	 * short enough to be shown to the user, in which some minor modification (such 
	 * as removing spaces) may be applied in order to make the string usable as
	 * an ESAPI token, if so is needed.
	 * 
	 * Optionally, a longer description of this meta-data element can be accessed
	 * via "getDescription()".  
	 * 
	 * Implementors shall not use the ampersand character (&) in the title.
	 */
	public abstract String getTitle();
	
	
	/**
	 * Returns a longer description (or nil) of this meta-data element.
	 * This description shall not contain any markup.
	 */
	public abstract String getDescription();
	
	
	/**
	 * Returns the data type of this meta-data element.
	 */
	public abstract IDataType getDataType();

	
	/**
	 * Creates a form input object that matches the type of this meta-data
	 * element. 
	 * A new form input object is produced and may be modified without
	 * regard to modifications in previously created form input objects. It is
	 * possible that the produced input is not immediately represented in the
	 * HTML form.
	 * 
	 * Note that internal structure (i.e. the names of sub-inputs) of the new form
	 * input object is likely to be altered, depending on the specific implementation
	 * of a compound data types extension. Therefore plugin authors must not make any 
	 * assumptions about that internal structure, or use intermediate, non-serializable 
	 * form input objects for that themselves.
	 * 
	 * The form input's initial value (and thereby it's type-specific string
	 * representation) is undefined. Setting a value a) by calling
	 * setValue(IValue) b) by calling setText(String) or c) by specifying
	 * a value when the form input is rendered, produces undefined results.
	 * Consequently, assignment of an initial value to the form input must
	 * be done by setting its raw value.
	 */
	public abstract IFormInput createFormInput();
	
} // End of interface IMetaData.
