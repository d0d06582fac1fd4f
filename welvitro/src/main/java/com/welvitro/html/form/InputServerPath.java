/*
 * Text input for an absolute path on the server's file system, checked against the live file
 * system. validateImpl runs InputText's trimming and length checks first. It then builds a File
 * from the value and returns the first failing rule among absolute, existing, file-or-directory,
 * readable and writable, as selected by five flags.
 */
package com.welvitro.html.form;

import java.io.File;

public class InputServerPath extends InputText
{

	public InputServerPath()
	{
		// reasonable defaults for server file paths
		setMaxLength( 255 );
		setWidth( 60 );
	}

	@Override
	public String validateImpl()
	{
		{
			// The superclass call may already have trimmed and stored the value, so the getValue
			// below sees the trimmed text.
			final String problem = super.validateImpl();
			if ( problem != null )
				return problem;
		}

		try
			{
				final String value = getValue();
				// With requireInput cleared, an empty path is accepted without any file-system
				// checks.
				if ( value == null || value.length() == 0 )
					return requireInput ? "No file was specified" : null;

				// make sure the data is valid
				final File file = new File( value );

				// Relative paths are rejected before the existence test, so the outcome never
				// depends on the server's working directory.
				if ( !file.isAbsolute() )
					return "Must be an absolute path: " + file;

				if ( !file.exists() )
					return "There is no file at this location: " + file;

				// requireFile defaults to true, so accepting directories needs
				// setRequireFile(false) alongside setRequireDirectory(true). With both set, every
				// existing path fails one of the two checks.
				if ( requireFile && file.isDirectory() )
					return "Directory was specified where a file is required.";

				if ( requireDirectory && file.isFile() )
					return "File was specified where a directory is required.";

				if ( requireReadable && !file.canRead() )
					return "This file is not readable by the web server.  Either fix the file permissions or select a different file.";

				if ( requireWritable && !file.canWrite() )
					return "This file is not writeable by the web server.  Either fix the file permissions or select a different file.";

				return null;
			}
		catch( Exception e )
			{
				return e.getMessage();
			}
	}

	private boolean requireInput = true;

	private boolean requireFile = true;

	private boolean requireDirectory = false;

	private boolean requireReadable = true;

	private boolean requireWritable = false;

	/** An empty value is rejected */
	public boolean isRequireInput()
	{
		return requireInput;
	}

	public void setRequireInput( boolean requireInput )
	{
		this.requireInput = requireInput;
	}

	/** The path must not be a plain file */
	public boolean isRequireDirectory()
	{
		return requireDirectory;
	}

	public void setRequireDirectory( boolean requireDirectory )
	{
		this.requireDirectory = requireDirectory;
	}

	/** The path must not be a directory */
	public boolean isRequireFile()
	{
		return requireFile;
	}

	public void setRequireFile( boolean requireFile )
	{
		this.requireFile = requireFile;
	}

	/** File must be readable */
	public boolean isRequireReadable()
	{
		return requireReadable;
	}

	public void setRequireReadable( boolean requireReadable )
	{
		this.requireReadable = requireReadable;
	}

	/** File must be writeable */
	public boolean isRequireWritable()
	{
		return requireWritable;
	}

	public void setRequireWritable( boolean requireWritable )
	{
		this.requireWritable = requireWritable;
	}
}
