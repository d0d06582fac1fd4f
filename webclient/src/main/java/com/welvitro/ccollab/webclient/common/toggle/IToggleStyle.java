package com.welvitro.ccollab.webclient.common.toggle;

import com.google.gwt.resources.client.CssResource;

/**
 * Style for the complex ToggleButton element
 */
interface IToggleStyle extends CssResource
{
	/**
	 * Returns the generated class name to pass to addStyleName.
	 */
	String disclosureToggleButton();
}
