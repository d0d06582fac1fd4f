/*
 * Subtype that carries only a message, so callers can tell versions that are unsupported or have
 * no content apart from conversions that failed.
 */
package com.welvitro.ccollab.binary;

/**
 * The version asked for is not a document that any converter can turn into pages.
 */
public class NonDocumentException extends BinaryFileConversionException
{
	public NonDocumentException( String message )
	{
		super( message, null );
	}
}
