/*
 * CSS resource for intraline diff styling; it declares no class accessors.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.gwt.resources.client.CssResource;

public interface IIntralineDiffStyle extends CssResource {

}
