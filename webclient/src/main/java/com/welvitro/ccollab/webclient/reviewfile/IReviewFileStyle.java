/*
 * CSS resource type for the review file screen; it declares no accessors.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.google.gwt.resources.client.CssResource;

interface IReviewFileStyle extends CssResource {
}
