/*
 * Supplies the title and description that the theme editor shows for one value.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.io.Serializable;

/**
 * What a theme value is for, as the theme editor shows it.
 */
public interface IWebUIThemePartInfo extends Serializable
{
	String getTitle();

	String getDescription();
}
