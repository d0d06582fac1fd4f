package com.welvitro.ccollab.datamodel.images;

import java.io.IOException;

/**
 * Reads the logo images an administrator uploaded (Engine.getImageManager).
 */
public interface IImageManager
{
	/**
	 * @param type CUSTOM_LOGO or LOGIN_LOGO
	 * @param mustExist true to fail when the logo has not been uploaded
	 * @return the logo as a "data:" URL for an img tag's src, or "" when there is none
	 * @throws IOException when the logo cannot be read, or is missing and mustExist is true
	 */
	String getLogoImageBase64( LogoType type, boolean mustExist ) throws IOException;
}
