/*
 * File extensions that Icon.getUrl appends to an icon image path.
 */
package com.welvitro.ccollab.html;

public enum IconExtension {
  GIF("gif"), PNG("png"), JPG("jpg");

  private final String name;

  private IconExtension(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
