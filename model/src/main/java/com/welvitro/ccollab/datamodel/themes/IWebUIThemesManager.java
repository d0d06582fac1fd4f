/*
 * Declares the server's theme store. It lists the themes and reads the default theme. It also
 * chooses the default by key rather than by passing a theme object.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.List;

/**
 * The server's store of web UI themes: the themes users can choose from, and the one used for
 * users who have not chosen (and for pages shown before login).
 */
public interface IWebUIThemesManager
{
	/** Repairs the stored themes at server start, e.g. a default theme key that names no theme. */
	void checkIntegrity();

	/** The themes, in the order they are offered. */
	List<IWebUITheme> enumThemes();

	IWebUITheme getDefaultTheme();

	/** Makes the theme with the key the default; the key is that of one of {@link #enumThemes()}. */
	void setDefaultThemeKey(String themeKey);
}
