package com.aspose.words;

/**
 * Stand-in (stubs/converters) for the exception of the commercial word-processing library that
 * tells of a document file whose content cannot be read.
 */
public class FileCorruptedException extends RuntimeException
{
	FileCorruptedException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
