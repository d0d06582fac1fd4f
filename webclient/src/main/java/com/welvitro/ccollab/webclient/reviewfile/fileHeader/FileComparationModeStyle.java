/*
 * CSS resource that exposes the class names for the commit popup and for the full-width and
 * half-width layouts of the comparison header.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader;

import com.google.gwt.resources.client.CssResource;

interface FileComparationModeStyle extends CssResource
{
	String popupCommit();
	String fullWidth();
	String halfWidth();
}
