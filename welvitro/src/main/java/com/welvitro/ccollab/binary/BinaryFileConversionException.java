/*
 * Unchecked failure, carrying a message and the underlying cause, raised when a binary file can't
 * be turned into page images.
 */
package com.welvitro.ccollab.binary;

/**
 * A binary file (document, drawing, print-driver output) could not be converted to page images.
 * Unchecked, so that converters may throw it from methods and callbacks that declare nothing.
 */
public class BinaryFileConversionException extends RuntimeException
{
	public BinaryFileConversionException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
