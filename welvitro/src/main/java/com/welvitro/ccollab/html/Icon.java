package com.welvitro.ccollab.html;

import com.google.common.base.Joiner;
import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.owasp.esapi.ESAPI;

/**
 * An Icon knows which image to display, in which size and which background color. It will automatically determine the
 * path of the image file and its HTML markup, including the alt-text.
 * <p/>
 * Icons should be written directly to an HtmlWriter as they know how to generate their own HTML. However, if You need
 * to, getHtml allows You to get convenient access to the HTML markup.
 * <p/>
 * Using the icon images instead of writing the HTML directly allows the actual icon images to be modified in future
 * versions or individual installations. If You need to use a special icon, add it to {@link IconImage}.
 *
 */
@NotThreadSafe
public class Icon implements IHtmlObject {
  /**
   * If null, displays an empty placeholder icon, which can help with vertical text alignment.
   */
  private IconImage image;
  private IconBG background = IconBG.WHITE;
  private IconSize size = IconSize.S16;
  /**
   * Written into both alt and title as is, so it must hold HTML-encoded text.
   */
  private String encodedTitle;
  /**
   * Mutable state changed through chained setters, hence not thread-safe.
   */
  private List<String> cssClasses = new ArrayList<String>();
  private String applicationBasePath;
  private IconExtension extension = IconExtension.GIF;  

  /**
   * @param image If null, displays an empty placeholder icon, which can help with vertical text alignment.
   * @param applicationBasePath The base path of the webapp (see CollabReusable.getContextPath())
   */
  public Icon(IconImage image, String applicationBasePath) {
    this.image = image;
    this.applicationBasePath = applicationBasePath;
  }

  public Icon(IconImage icon) {
    this(icon, CollabReusable.getContextPath());
  }

  public final Icon setBackground(IconBG background) {
    this.background = background;
    return this;
  }

  public final Icon setSize(IconSize size) {
    this.size = size;
    return this;
  }

  /**
   * @param encodedTitle null or should already be HTML-encoded. Should reflect the meaning of the icon to the user.
   * @return this (for method chaining)
   */
  public final Icon setEncodedTitle(String encodedTitle) {
    this.encodedTitle = encodedTitle;
    return this;
  }

  /**
   * @param plaintextTitle null or plain text (markup or not escaped entities will be lost); can pipe straight from
   * getMessage. Should reflect the meaning of the icon to the user.
   * @return this (for method chaining)
   */
  public final Icon setPlaintextTitle(String plaintextTitle) {
    // Encodes plain text so it can be used as an encoded title.
    setEncodedTitle(HtmlWriter.quotedEncode(ESAPI.encoder().encodeForHTML(plaintextTitle)));
    return this;
  }

  public final Icon addCssClass(String cssClass) {
    cssClasses.add(cssClass);
    return this;
  }

  public final Icon setExtension( IconExtension extension ) {
    this.extension = extension;
    return this;
  }


  public final void emit(HtmlWriter output) throws IOException {
    output.print(getHtml());
  }

  public String getHtml() {
    // With no image, a blank square of the chosen size is returned. Title, classes, background and
    // extension are ignored.
    if (image == null) {
      return CommonHtml.getInvisibleRectangleHtml(size.getSize(), size.getSize());
    }

    StringBuilder result = new StringBuilder(30);
    result.append("<img src=\"").append(getUrl(applicationBasePath)).append("\"");    
    if (encodedTitle != null) {
      result.append(" alt=\"").append(encodedTitle).append("\"");
      result.append(" title=\"").append(encodedTitle).append("\"");
    } else {
      // An empty alt marks the image as decorative when no title is set.
      result.append(" alt=\"\"");
    }
    if (!cssClasses.isEmpty()) {
      final String classAttribute = Joiner.on(' ').join(cssClasses);
      result.append(" class=\"").append(classAttribute).append("\"");
    }
    result.append("/>");
    return result.toString();
  }

  String getUrl(String basePath){
  	// The file name is image-size-background.extension, with size taken from its toString(). FORM
  	// on WHITE as GIF gives i/icons/form_green-<size>-white.gif.
  	return String.format("%s/i/icons/%s-%s-%s.%s", basePath, image.getName(), size, background.getName(), extension.getName());
  }
}
