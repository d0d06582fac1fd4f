/*
 * Typed access to the diff stylesheet's menuBar class name.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff;

import com.google.gwt.resources.client.CssResource;

public interface IDiffStyle extends CssResource {
  public String menuBar();
}
