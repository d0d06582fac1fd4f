/*
 * Maps the class names of customField.css to methods. The custom field editors use them for their
 * panels, titles, descriptions, stretchable and fixed-width controls, error widget, and revert and
 * update icons.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.resources.client.CssResource;

/**
 * Style classes of the custom field editors.
 */
public interface ICustomFieldStyle extends CssResource
{
	String customFieldRootPanel();

	String customFieldTitle();

	String customFieldDescription();

	String customFieldControlBasePanel();

	String customFieldControlNonStretchableBasePanel();

	String customFieldControl();

	String customFieldNonStretchableControl();

	String customFieldControlRightElement();

	String customFieldNonStretchableControlRightElement();

	String customFieldErrorWidget();

	String customFieldRevertIcon();

	String customFieldUpdateIcon();
}
