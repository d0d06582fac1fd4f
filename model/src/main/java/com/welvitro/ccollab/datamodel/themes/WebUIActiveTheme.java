/*
 * Holds the current theme in one static field shared by all callers. assign replaces it, and each
 * theme getter reads from it or, while it is null, returns a built-in constant. The two size
 * getters are computed from the body font size alone and never consult the theme.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme that the pages use now, for code that needs a theme value outside style sheets. Until a
 * theme is assigned, the values of the plain default look are used.
 */
public final class WebUIActiveTheme
{
	/** The body text size, in pixels, that sizes of text areas are measured from. */
	private static final int BODY_FONT_SIZE_PX = 13;
	private static final String DEFAULT_GAP = "10px";
	private static final String DEFAULT_TEXT_COLOR = "#000000";

	/**
	 * Null until assign is called; assign(null) brings back the fallback values.
	 */
	private static IWebUITheme theme;

	private WebUIActiveTheme()
	{
	}

	public static void assign(IWebUITheme activeTheme)
	{
		theme = activeTheme;
	}

	/** The gap between the sections of a page. */
	public static String getDefaultGap()
	{
		return theme == null ? DEFAULT_GAP : theme.getSystemParts().getWorkspaceSectionGap();
	}

	/** The height of one line of body text: the body text size scaled by the line spacing of 1.5. */
	public static String getScaledBodyFontSizeByDefault()
	{
		// 13 × 1.5 = 19.5, which Math.round raises to 20, giving "20px".
		return Math.round(BODY_FONT_SIZE_PX * 1.5f) + "px";
	}

	/** The theme values of input controls. */
	public static final class Control
	{
		private Control()
		{
		}

		public static String getTextColor()
		{
			return theme == null ? DEFAULT_TEXT_COLOR : theme.getControlParts().getTextColor();
		}

		/** The smallest height of a one-line editor: one line of body text and its padding. */
		public static String getSingleLineEditorMinHeight()
		{
			// The same 20 plus 4 gives "24px".
			return (Math.round(BODY_FONT_SIZE_PX * 1.5f) + 4) + "px";
		}
	}
}
