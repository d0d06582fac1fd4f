/*
 * CSS class names for ErrorWidget: a severity pair, the label and arrow parts, and four arrow
 * directions.
 */
package com.welvitro.ccollab.webclient.common.error;

import com.google.gwt.resources.client.CssResource;

interface IErrorWidgetStyle extends CssResource {
	String error();
	String warning();

	String label();

	String arrow();
	String directionUp();

	String directionRight();

	String directionDown();

	String directionLeft();
}
