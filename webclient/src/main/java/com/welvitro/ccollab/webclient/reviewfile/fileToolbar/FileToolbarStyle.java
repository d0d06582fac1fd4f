/*
 * CSS resource naming the class used to style the toolbar's options popup.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar;

import com.google.gwt.resources.client.CssResource;

interface FileToolbarStyle extends CssResource
{
	String optionsPopup();
}
