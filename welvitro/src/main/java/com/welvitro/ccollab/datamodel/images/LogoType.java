/*
 * Maps each logo kind to a fixed path; ImageManager appends that path to the content cache folder
 * to find the logo file.
 */
package com.welvitro.ccollab.datamodel.images;

/**
 * The logos the server shows. The custom and login logos are files under the content cache
 * folder (their paths start with the separator, so that they can be appended to the folder); the
 * "no logo" image is a file of the web application.
 */
public enum LogoType
{
	CUSTOM_LOGO( "/logos/custom-logo.png" ),
	LOGIN_LOGO( "/logos/login-logo.png" ),
	NO_LOGO( "/images/no-logo.png" );

	private final String imagePath;

	LogoType( String imagePath )
	{
		this.imagePath = imagePath;
	}

	public String getImagePath()
	{
		return imagePath;
	}
}
