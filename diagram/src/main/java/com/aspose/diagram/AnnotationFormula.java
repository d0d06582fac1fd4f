/*
 * Supplies the pattern "Annotation.{0}{1}" as the format pattern for a ComplexFieldRef read from a
 * byte buffer at an offset.
 */
package com.aspose.diagram;

/**
 *  Formula item referencing an annotation field.
 */
class AnnotationFormula extends ComplexFieldRef
{
	public AnnotationFormula(byte[] data, int offset, ComplexFieldsFactory fieldsFactory)
	{        
		super(data, offset, fieldsFactory);        
	}

	@Override
	protected String getFormatPattern()
	{
		return "Annotation.{0}{1}";
	}        
}
