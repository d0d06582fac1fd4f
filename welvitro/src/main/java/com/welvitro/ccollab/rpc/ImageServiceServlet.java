/*
 * Serves company logo images as PNG: imageId 1 is the login logo and 2 the home logo, both read
 * from files under the content cache. Each logo is returned only when its system globals flag is
 * on, unless ignoreVisibility is true. A stock no-logo image from the web application's files
 * stands in when returnNAImage is true and no logo was found.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.images.LogoType;
import com.welvitro.util.PathUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;

public class ImageServiceServlet extends HttpServlet {
	  
	  /**
	   * Joins the canonical content cache path and the logo's image path by plain concatenation,
	   * so any separator between them must come from one of the two strings.
	   */
	  public static String getLoginLogoImagePath() {
		  String contentCachePath = PathUtils.canonicalize(SystemGlobals.getContentCache());
		  return contentCachePath + LogoType.LOGIN_LOGO.getImagePath();
	  }
	  
	  public static String getHomeLogoImagePath() {
		  	String contentCachePath = PathUtils.canonicalize(SystemGlobals.getContentCache());
		  	return contentCachePath + LogoType.CUSTOM_LOGO.getImagePath();
	  }
	  
	  
	  /**
	   * Returns null for an id other than 1 or 2, for a hidden logo, or when the file cannot be
	   * read. With no engine, only ignoreVisibility lets a logo through.
	   */
	  BufferedImage getImageById(int imageId, boolean ignoreVisibility, HttpServletRequest request) {
		  Engine engine = CollabReusable.getEngine(request);
		  SystemGlobals systemGlobals = null;
		  if(engine != null) {
			  systemGlobals = engine.getSystemGlobals();
		  }
		  BufferedImage result = null;
		  switch(imageId) {
		  case 1: // login logo
			  if((systemGlobals != null && systemGlobals.getShowCompanyLoginLogo()) || ignoreVisibility) {
				  Path logoImagePath = Paths.get(getLoginLogoImagePath());
				  try {
					  result = ImageIO.read(logoImagePath.toFile());
				  } catch (IOException e) {
					  // image file could not be read; no image is returned
				  }
			  }
			  break;
		  case 2: // custom home logo
			  if((systemGlobals != null && systemGlobals.getShowCompanyLogo()) || ignoreVisibility) {
				  Path logoImagePath = Paths.get(getHomeLogoImagePath());
				  try {
					  result = ImageIO.read(logoImagePath.toFile());
				  } catch (IOException e) {
					  // image file could not be read; no image is returned
				  }
			  }
			  break;
		  }
		  return result;
	  }
	  
	  BufferedImage getNAImage() {
		  BufferedImage result = null;
		  try {
			  File file = new File(CollabReusable.getPathOnDisk(LogoType.NO_LOGO.getImagePath()));
			  result = ImageIO.read(file);
		  } catch (IOException e) {
			  // image file could not be read; no image is returned
		  }
		  return result;
	  }
	  
	  @Override
	  public void doGet(HttpServletRequest in, HttpServletResponse out) throws IOException {
		  String imageIdText = in.getParameter("imageId");
		  String ignoreVisibilityText = in.getParameter("ignoreVisibility");
		  String returnNAImageText = in.getParameter("returnNAImage");
		
		  if (imageIdText == null) {
			  out.sendError(HttpServletResponse.SC_BAD_REQUEST, "no 'imageId' parameter specified");
			  return;
		  }
		  // A non-numeric id becomes 0, which matches no logo, so the reply is empty unless the
		  // stock image is requested.
		  int imageId = NumberUtils.toInt(imageIdText, 0);
		  
		  // Only the text true, in any letter case, gives true; a missing parameter gives false.
		  boolean ignoreVisibility = Boolean.parseBoolean(ignoreVisibilityText);
		  boolean returnNAImage = Boolean.parseBoolean(returnNAImageText);
		  
		  BufferedImage image = getImageById(imageId, ignoreVisibility, in);
		  if(image == null && returnNAImage) {
			  image = getNAImage();
		  }
		  // The PNG content type is set even when no image was found, so such a reply has an empty
		  // body rather than an error status.
		  out.setContentType("image/png");
		if (image != null) {
			ImageIO.write(image, "PNG", out.getOutputStream());
		}
	    out.getOutputStream().close();
		
  }
}
