package com.aspose.words;

/**
 * Stand-in (stubs/converters) for the warning callback of the commercial word-processing library:
 * told of each problem met while a document is saved.
 */
public interface IWarningCallback
{
	void warning( WarningInfo warningInfo );
}
