package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Version;

import java.io.File;

/**
 * Makes converters for one kind of binary file (PDF, printed output, Office documents, ...);
 * DocumentProvider asks its factories in turn which one handles a version.
 */
public interface IBinaryFileConverterFactory
{
	/** Whether this factory converts the version. */
	boolean apply( Version input );

	/** The name of the converter, for logs and diagnostics. */
	String getConverterName();

	/**
	 * A converter of the version's content file, rendering with the framework where the factory
	 * offers a choice; null when the file can't be read.
	 */
	IBinaryFileConverter createConverter( File inputFile, SystemGlobals.PageConverterFramework pageConverterFramework );

	/** Whether the converter renders pages at other zoom scales too. */
	boolean isScalable();
}
