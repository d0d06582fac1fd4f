/*
 * A single editable theme value, read and replaced as a string.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.io.Serializable;

/**
 * One value of a theme, such as a colour or a size in CSS syntax.
 */
public interface IWebUIThemePart extends Serializable
{
	String getValue();

	void setValue(String value);
}
