package com.welvitro.ccollab.webclient.common.toggle;

import com.google.gwt.resources.client.ClientBundle;

/**
 * ClientBundle of resources project specific to the complex toggle elements
 *
 */
interface IToggleResources extends ClientBundle
{
	/**
	 * Gives the CSS resource holding the disclosure toggle style.
	 */
	IToggleStyle style();
}
