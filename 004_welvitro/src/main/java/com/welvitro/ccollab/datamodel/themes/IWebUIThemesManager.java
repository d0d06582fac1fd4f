package com.welvitro.ccollab.datamodel.themes;

import java.util.List;

/**
 * The colour themes of the web interface: the built-in ones and those an administrator made, and
 * which of them users get unless they choose another (Engine.getWebUIThemesManager).
 */
public interface IWebUIThemesManager
{
	/** All themes, the built-in ones first. */
	List<IWebUITheme> enumThemes();

	/** The theme users get unless they choose another. */
	IWebUITheme getDefaultTheme();

	/** Makes the theme with that key the default one. */
	void setDefaultThemeKey( String key );

	/**
	 * Repairs the stored themes at server start: a default that names no theme any more falls
	 * back to the first built-in theme.
	 */
	void checkIntegrity();
}
