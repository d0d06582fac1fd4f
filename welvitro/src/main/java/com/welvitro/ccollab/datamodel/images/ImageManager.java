/*
 * Reads a logo file from the content cache folder and returns it as a PNG data URL. When the file
 * is absent it returns an empty string, or throws FileNotFoundException if the logo must exist.
 */
package com.welvitro.ccollab.datamodel.images;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The logos kept as PNG files under the content cache folder.
 */
public class ImageManager implements IImageManager
{
	private final String contentCachePath;

	/**
	 * @param contentCachePath the content cache folder (SystemGlobals.getContentCache())
	 */
	public ImageManager( String contentCachePath )
	{
		this.contentCachePath = contentCachePath;
	}

	public String getLogoImageBase64( LogoType type, boolean mustExist ) throws IOException
	{
		// Plain string concatenation: a folder /srv/cache with CUSTOM_LOGO gives
		// /srv/cache/logos/custom-logo.png; isFile is also false for a directory.
		File file = new File( contentCachePath + type.getImagePath() );
		if( !file.isFile() )
		{
			if( mustExist )
				throw new FileNotFoundException( "No logo uploaded: " + file );
			return "";
		}
		return "data:image/png;base64," + Base64.getEncoder().encodeToString( Files.readAllBytes( file.toPath() ) );
	}
}
