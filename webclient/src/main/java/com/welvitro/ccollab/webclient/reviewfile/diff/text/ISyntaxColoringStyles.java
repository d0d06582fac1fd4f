/*
 * CSS resource for syntax coloring styles; it declares no class accessors.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.gwt.resources.client.CssResource;

public interface ISyntaxColoringStyles extends CssResource {

}
