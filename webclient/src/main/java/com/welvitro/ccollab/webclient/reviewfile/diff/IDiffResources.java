/*
 * GWT client bundle for diff views: the diff stylesheet and two control images, loaded from files
 * next to this interface.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface IDiffResources extends ClientBundle {

  @Source("diff.css")
  IDiffStyle style();

  @Source("control_next_left.png")
  ImageResource controlNextLeft();

  @Source("control_next_right.png")
  ImageResource controlNextRight();
}
