/*
 * Wraps a TrueTypeFont at a given size with style bits, text case, spacing and two separate
 * rendering flags used when text is drawn. The constructor turns the font's ascender, descender
 * and line gap into sizes once. measure and measureSize combine the font's text measurement with
 * those stored metrics.
 */
package com.aspose.diagram.rendering.support;

import com.aspose.diagram.Case;
import com.aspose.diagram.support.SizeF;

public class FontInfo
{
	private TrueTypeFont font;
	private float fontSize;
	private Case textCase;
	/**
	 * Bit set read by the style getters (1 bold, 2 italic, 4 strikeout, 8 underline), so a value
	 * of 9 reports bold and underlined.
	 */
	private int styleFlags;
	private float ascent;
	private float descent;
	private float lineGap;
	private float spacing;
	private boolean emboldened;
	private boolean italicized;
	private boolean hasKerning;

	public FontInfo(float fontSize, int styleFlags, TrueTypeFont trueTypeFont)
	{
		if (trueTypeFont == null)
		{
			throw new IllegalArgumentException("trueTypeFont");
		}

		this.font = trueTypeFont;
		this.fontSize = fontSize;
		this.styleFlags = styleFlags;
		// These metrics are fixed from the size passed here, and a later setFontSize changes only
		// what measure uses, not ascent, descent or height.
		this.ascent = this.font.toSize(this.font.getAscender(), this.fontSize);
		this.descent = this.font.toSize(this.font.getDescender(), this.fontSize);
		this.lineGap = this.font.toSize(this.font.getLineGap(), this.fontSize);
		this.hasKerning = this.font.hasKerning();
	}

	public TrueTypeFont getFont()
	{
		return font;
	}

	public int getStyleFlags()
	{
		return styleFlags;
	}

	public boolean isBold()
	{
		return (styleFlags & 1) != 0;
	}

	public boolean isItalic()
	{
		return (styleFlags & 2) != 0;
	}

	public Case getCase()
	{
		return textCase;
	}

	public void setCase(Case value)
	{
		textCase = value;
	}

	public boolean hasKerning()
	{
		return hasKerning;
	}

	public boolean isUnderlined()
	{
		return (styleFlags & 8) != 0;
	}

	public boolean isStrikeout()
	{
		return (styleFlags & 4) != 0;
	}

	public String getFontName()
	{
		return font.getName();
	}

	public float getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(float value)
	{
		fontSize = value;
	}

	public float getAscent()
	{
		return ascent;
	}

	public float getDescent()
	{
		return descent;
	}

	/**
	 * Line gap is not added.
	 */
	public float getHeight()
	{
		return ascent + descent;
	}

	public float getSpacing()
	{
		return spacing;
	}

	public void setSpacing(float value)
	{
		spacing = value;
	}

	public float measure(String text)
	{
		// Local copy so the reduction never alters the stored size, and size 10 with either flag
		// set is measured at 6.8.
		float fontSize = this.fontSize;
		// either flag measures the text at a reduced size
		if (this.isEmboldened() || this.isItalicized())
		{
			fontSize *= 0.68f;
		}
		return font.measureText(text, fontSize);
	}

	public SizeF measureSize(String text)
	{
		return new SizeF(measure(text), getHeight());
	}

	/**
	 * Independent of isBold, this flag changes only through setEmboldened and never reads the
	 * style bits.
	 */
	public boolean isEmboldened()
	{
		return emboldened;
	}

	public void setEmboldened(boolean value)
	{
		emboldened = value;
	}

	public boolean isItalicized()
	{
		return italicized;
	}

	public void setItalicized(boolean value)
	{
		italicized = value;
	}
}
