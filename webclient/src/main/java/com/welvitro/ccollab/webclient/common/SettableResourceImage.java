/*
 * An image whose setResource keeps the title, CSS class names and alt text that were set before a
 * resource swap, restoring them afterwards; a null alt text comes back as empty.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.common.base.Strings;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Image;

public class SettableResourceImage extends Image{
  @Override
  public void setResource(ImageResource resource) {
    String title = getTitle();
    String styleName = getStyleElement().getClassName();
    String altText = getAltText();
    super.setResource(resource);
    setTitle(title);
    getStyleElement().setClassName(styleName);
    setAltText(Strings.nullToEmpty(altText));
  }
}
