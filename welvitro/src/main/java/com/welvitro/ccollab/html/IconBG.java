package com.welvitro.ccollab.html;

/**
 * Used in the Icon-class to determine the background the icon should be painted for.
 *
 */
public enum IconBG {
  /**
   * The name is the background part of the icon file name. GREEN maps to "ltgreen".
   */
  TOOLBAR("toolbar"), WHITE("white"), GREEN("ltgreen"), YELLOW("yellow");
  private final String name;

  private IconBG(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
