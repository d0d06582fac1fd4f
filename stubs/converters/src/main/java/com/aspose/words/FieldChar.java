package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for a field mark of the commercial word-processing library: the run
 * (w:r with w:fldChar) that starts a field, separates its code from its result, or ends it.
 * <p>
 * Field types, from the first word of the field code: {@link #FIELD_OTHER} for any word not
 * below, {@link #FIELD_FORMULA} "=", {@link #FIELD_REF} "REF", {@link #FIELD_PAGE} "PAGE",
 * {@link #FIELD_NUMPAGES} "NUMPAGES", {@link #FIELD_HYPERLINK} "HYPERLINK", {@link #FIELD_TOC}
 * "TOC".
 */
public abstract class FieldChar extends Node
{
	static final int FIELD_OTHER = 1;
	static final int FIELD_FORMULA = 2;
	static final int FIELD_REF = 3;
	static final int FIELD_PAGE = 4;
	static final int FIELD_NUMPAGES = 5;
	static final int FIELD_HYPERLINK = 6;
	static final int FIELD_TOC = 7;

	private static final String[] FIELD_NAMES = { null, null, "=", "REF", "PAGE", "NUMPAGES", "HYPERLINK", "TOC" };

	int fieldType = FIELD_OTHER;

	FieldChar( XmlObject xml )
	{
		super( xml );
	}

	static int fieldType( String code )
	{
		String trimmed = code.trim();
		if( trimmed.startsWith( "=" ) )
			return FIELD_FORMULA;
		String name = trimmed.split( "\\s+" )[0].toUpperCase();
		for( int type = FIELD_REF; type < FIELD_NAMES.length; type++ )
		{
			if( FIELD_NAMES[type].equals( name ) )
				return type;
		}
		return FIELD_OTHER;
	}

	public int getFieldType()
	{
		return fieldType;
	}
}
