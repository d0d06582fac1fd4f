package com.welvitro.ccollab.webclient.common;

import com.google.gwt.uibinder.client.UiConstructor;

/**
 * Button that uses the tool button primary style.
 */
public class ToolButton extends AwesomeButton {
  private static final String PRIMARY_STYLE = "toolButton";

  /**
   * Constructor is accessible by UiBinder
   */
  @UiConstructor
  public ToolButton() {
    setTextStyle(null);
    setStylePrimaryName(PRIMARY_STYLE);
  }

  @Override
  protected void onEnsureDebugId(String baseID) {
    // Appends the primary style, e.g. a base id "save" becomes "save.toolButton".
    ensureDebugId(getElement(), baseID + "." + PRIMARY_STYLE);
  }
}
