/*
 * A link click handler that asks SaveBeforeLeavingProcessor whether the listed elements hold typed
 * text. If they hold none, or after the user confirms leaving, it navigates to the anchor's href
 * itself. With a null or empty id list, the processor runs nothing.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;

import java.util.List;

public class SaveBeforeLeavingClickHandler implements ClickHandler {
  private final Anchor anchor;
  private final List<String> elementIds;

  public SaveBeforeLeavingClickHandler(Anchor anchor, List<String> elementIds) {
    this.anchor = anchor;
    this.elementIds = elementIds;
  }

  @Override
  public void onClick(ClickEvent event) {
    new SaveBeforeLeavingProcessor(elementIds).perform(event, () -> Window.Location.assign(anchor.getHref()));
  }

}
