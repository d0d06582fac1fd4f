/*
 * Turns a shape's stored fill, line, font, color and layer settings into rendering objects such as
 * brushes, pens and fonts, or into a visibility answer. Every method is static and takes all it
 * needs as arguments. The only shared state is the default color table, which is filled once when
 * the class loads. Both color parsers fall back to that table whenever the document's own color
 * collection is empty. Visibility reads the shape's semicolon-separated layer list, turns it into
 * copies of the matching page layers, and then checks those copies.
 */
package com.aspose.diagram;

import java.util.Iterator;

import com.aspose.diagram.rendering.drawing.Brush;
import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.rendering.drawing.FontFactory;
import com.aspose.diagram.rendering.drawing.FontNameUtil;
import com.aspose.diagram.rendering.drawing.HatchBrush;
import com.aspose.diagram.rendering.drawing.Pen;
import com.aspose.diagram.rendering.drawing.RenderFont;
import com.aspose.diagram.support.RoundingUtil;
import com.aspose.diagram.rendering.drawing.SolidBrush;
import com.aspose.diagram.support.Convert;
import com.aspose.diagram.support.MathUtil;
import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.Regex;

/**
 * Helper functions for shape renderer.
 * 
 */
class ShapeHelper
{
	/**
	 * Chooses the brush in a fixed order. An enabled gradient with at least one stop wins over the
	 * fill pattern number. After that, pattern 1 gives a solid brush, 2 to 24 a hatch, 35 a radial
	 * gradient, other values from 25 to 39 except 36 and 39 a linear gradient, and 36, 39 or 40 an
	 * angled gradient. Any other number, such as 0 or 41, returns null, as do the zero-alpha and
	 * zero-size cases below.
	 */
	public static Brush buildShapeFill(FillProperties fillProperties, ShapeContext shapeRenderer)
	{
		// Stays 0 unless the angled branch finds a qualifying negative X.
		float shapeGradWidth = 0;

		int fillStype = fillProperties.getFillPattern();
	    GradientFill gr = fillProperties.getGradientFill();
	    if (gr != null && gr.isDisabled() == false && gr.getGradientStops().getCount() > 0)
	    {
	       return GradientBuilder.createGradient(fillProperties, shapeRenderer);
		} 
		else if (fillStype == 1)
		{
			 // A fully transparent foreground draws nothing, so no brush is returned.
			 if(fillProperties.getForegroundColor().getA() == 0) return null;
			 return new SolidBrush(DrawingColor.fromSystemColor(fillProperties.getForegroundColor()));
	    }
		else if (fillStype > 1 && fillStype < 25)
		{
			// The foreground color is passed as the hatch's first color and the background as its
			// second.
			return ShapeHelper.createPattern(fillStype, DrawingColor.fromSystemColor(fillProperties.getForegroundColor()), DrawingColor.fromSystemColor(fillProperties.getBackgroundColor()));
		}
		else if (fillStype == 35)
	    {
			return GradientBuilder.createRadialGradient(fillProperties, shapeRenderer);
	    }
		else if (fillStype >= 25 && fillStype != 36 && fillStype != 39 && fillStype < 40)
	    {
			// Pattern 35 also lies in 25..39 but is caught by the earlier branch, so the branch
			// order must stay. A width or height that rounds to 0.00, such as 0.004, yields no
			// brush.
			if (MathUtil.round(fillProperties.getSize().getWidth(), 2) == 0 || MathUtil.round(fillProperties.getSize().getHeight(), 2) == 0)
			{
				return null;
			}
			fillProperties.getSize();
			return GradientBuilder.createLinearGradient(fillProperties, shapeRenderer);
	    }
	
	    if (fillStype == 40 || fillStype == 36 || fillStype == 39)
	    {
			// Same zero-size check as the linear case: a width or height rounding to 0.00 gives
			// null.
			if (MathUtil.round(fillProperties.getSize().getWidth(), 2) == 0 || MathUtil.round(fillProperties.getSize().getHeight(), 2) == 0)
			{
				return null;
			}
		    // The smallest X value is used as an indicator of the direction of gradients to be drawn 
		    // if the IX field of the angular gradient is equal to zero.
		 
			if (shapeRenderer.getShape().getGeoms().getCount() > 0)
			{
				// Only the first geometry's LineTo rows are scanned. The loop overwrites on each
				// match, so it keeps the last X that is negative and not a default: rows with X
				// -0.5 then -0.2 leave -0.2.
				LineToCollection lineCol = shapeRenderer.getShape().getGeoms().get(0).getCoordinateCol().getLineToCol();
				if (lineCol.getCount() > 0)
				{
					Iterator<LineTo> it = lineCol.iterator();
					while (it.hasNext())
					{
						LineTo line = it.next();
						double x = line.getX().getValue();
						if (x < 0 && line.getX().isDefault() == false)
							shapeGradWidth = (float)x;
					}
				}
			}
		    // Passes the X found, or 0 when none qualified, together with the pattern number 36,
		    // 39 or 40.
		    return GradientBuilder.createAngledGradient(fillProperties, shapeGradWidth, fillStype, shapeRenderer);
	    }
	    
	    return null;
	}
	
	private static HatchBrush createPattern(int fillType, DrawingColor a, DrawingColor b)
	{
		int style = mapPatternType(fillType);
		return new HatchBrush(style, a, b);
	}
	
	// Maps a fill pattern number to a hatch style index.
	private static int mapPatternType(int type)
	{
		// Several pattern numbers share a hatch index (2, 15 and 21 all give 19; 16 and 22 give
		// 18). Any number without a case falls back to 4, the same result as 3.
		switch (type)
		{
	        case 2:
	            return 19;
	        case 3:
	            return 4;
	        case 4:
	            return 51;
	        case 5:
	            return 21;
	        case 6:
	            return 0;
	        case 7:
	            return 1;
	        case 8:
	            return 16;
	        case 9:
	            return 14;
	        case 10:
	            return 10;
	        case 11:
	            return 8;
	        case 12:
	            return 7;
	        case 13:
	            return 29;
	        case 14:
	            return 28;
	        case 15:
	            return 19;
	        case 16:
	            return 18;
	        case 17:
	            return 49;
	        case 18:
	            return 46;
	        case 19:
	            return 25;
	        case 20:
	            return 24;
	        case 21:
	            return 19;
	        case 22:
	            return 18;
	        case 23:
	            return 48;
	        case 24:
	            return 52;
	        default:
	            return 4;
		}
	}
	
	public static Pen buildLineStyle(LineStyle lineStyle)
	{
	    // A pattern of 0, or the Integer.MIN_VALUE sentinel, yields no pen, so callers must handle
	    // null and draw no outline.
	    if (lineStyle.getLinePattern() == 0 || lineStyle.getLinePattern() == Integer.MIN_VALUE)
	    {
	        return null;
	    }

	    // The dash pattern is applied first, then the pattern number, cap, join and rounding are
	    // copied onto the pen.
	    Pen lineStl = new Pen(DrawingColor.fromSystemColor(lineStyle.getLineColor()), lineStyle.getLineWeight());
	    applyDashPattern(lineStl, lineStyle.getLinePattern());
	    lineStl.setLinePattern(lineStyle.getLinePattern());
	    lineStl.setLineCap(lineStyle.getLineCap());
	    // Cap 0 gives join 0; any other cap gives join 2.
	    lineStl.setLineJoin(lineStyle.getLineCap() == 0 ? 0 : 2);
	    lineStl.setDashCap(lineStl.getDashCap());
	    lineStl.setRounding(lineStyle.getRounding());

	    return lineStl;
	}
	
	private static void applyDashPattern(Pen lineStyle, int lineType)
	{
	    // Dash style 5 is set first for every pattern, and only numbers without a case reset it to
	    // 0. Those include 1 and anything above 23.
	    lineStyle.setDashStyle(5);

	    switch (lineType)
	    {
	        case 2:
	            // Pattern 2 scales with the pen width times 72: a width of 0.01 gives about {5.04,
	            // 3.6}.
	            lineStyle.setDashPattern(new float[] { 7*lineStyle.getWidth()*72, 5*lineStyle.getWidth()*72  });
	            break;
	        case 3:
	            lineStyle.setDashPattern(new float[] { 1, 4 });
	            break;
	        case 4:
	            lineStyle.setDashPattern(new float[] { 7, 3, 1, 3 });
	            break;
	        case 5:
	            lineStyle.setDashPattern(new float[] { 7, 3, 1, 3, 1, 3 });
	            break;
	        case 6:
	            lineStyle.setDashPattern(new float[] { 7, 3, 7, 3, 1, 3 });
	            break;
	        case 7:
	            lineStyle.setDashPattern(new float[] { 20, 3, 7, 3 });
	            break;
	        case 8:
	            lineStyle.setDashPattern(new float[] { 20, 3, 7, 3, 7, 3 });
	            break;
	        case 9:
	            lineStyle.setDashPattern(new float[] { 4, 3 });
	            break;
	        case 10:
	            lineStyle.setDashPattern(new float[] { 1, 2 });
	            break;
	        case 11:
	            lineStyle.setDashPattern(new float[] { 3.5f, 2, 1, 2 });
	            break;
	        case 12:
	            lineStyle.setDashPattern(new float[] { 3.5f, 2, 1, 2, 1, 2 });
	            break;
	        case 13:
	            lineStyle.setDashPattern(new float[] { 3.5f, 2, 3.5f, 2, 1, 2 });
	            break;
	        case 14:
	            lineStyle.setDashPattern(new float[] { 10, 2, 3.5f, 2 });
	            break;
	        case 15:
	            lineStyle.setDashPattern(new float[] { 10, 2, 3.5f, 2, 3.5f, 2 });
	            break;
	        case 16:
	            lineStyle.setDashPattern(new float[] { 15, 6 });
	            break;
	        case 17:
	            lineStyle.setDashPattern(new float[] { 1, 8 });
	            break;
	        case 18:
	            lineStyle.setDashPattern(new float[] { 15, 6, 1, 6 });
	            break;
	        case 19:
	            lineStyle.setDashPattern(new float[] { 15, 6, 1, 6, 1, 6 });
	            break;
	        case 20:
	            lineStyle.setDashPattern(new float[] { 15, 6, 15, 6, 1, 6 });
	            break;
	        case 21:
	            lineStyle.setDashPattern(new float[] { 40, 6, 15, 6 });
	            break;
	        case 22:
	            lineStyle.setDashPattern(new float[] { 40, 6, 15, 6, 15, 6 });
	            break;
	        case 23:
	            // For width 0.02 the scaled width 1.44 exceeds 1, giving {1.44, 2.88}. For width
	            // 0.01 it is 0.72, so the fixed {2, 1.5} is used; a zero width also takes the
	            // fixed pattern.
	            if (lineStyle.getWidth() != 0 && (lineStyle.getWidth()*72f) > 1)
	            {
	                lineStyle.setDashPattern(new float[] { (lineStyle.getWidth()*72f), (2*lineStyle.getWidth()*72f) });
	            }
	            else
	            {
	                lineStyle.setDashPattern(new float[] { 2, 1.5f });
	            }
	            break;
	        default:
	            lineStyle.setDashStyle(0);
			break;
	    }
	}
	
	/// The default colors (to be used if not defined inside document)
    private static final ColorEntryCollection defaultColors = new ColorEntryCollection(null);

    /**
     * Runs once at class load, so defaultColors is full before any parse method can read it.
     */
    static
    {
        DefaultColorTable.fill(defaultColors);
    }
    	
	/**
	 * The tests run in order. A string matching "#" plus six hex digits is parsed as an HTML
	 * color, null or empty gives the empty color, and a numeric string is looked up with
	 * findByIndex, giving the empty color when no entry is found. The literal "Themed" gives
	 * white, and anything else goes to ColorNames.fromName.
	 */
	public static DrawingColor parseColor(String colorString, ColorEntryCollection colors)
	{
        // all available colors
        ColorEntryCollection colorTable = (colors.getCount() > 0) ? colors : defaultColors;
		if (new Regex("#([a-f]|[A-F]|[0-9]){6}").match(colorString).isSuccess())
			return DrawingColor.fromHtml(colorString);
		if (colorString == null || StringHelper.equals(colorString, ""))
		{
		    return DrawingColor.getEmpty();
		}
		else if (RoundingUtil.isNumeric(colorString))
		{
	        int colorIndex = Convert.toInt32(colorString);
	
	        ColorEntry item = colorTable.findByIndex(colorIndex);
	        if (item != null)
	        {
	            return item.getColor();
	        }
	        else
	        {
	            return DrawingColor.getEmpty();
	        }
		}
		else if ("Themed".equals(colorString))
		{
			return DrawingColor.fromHtml("#ffffff");
		}
		else
		{
			return ColorNames.fromName(colorString);
		}
	}

    /**
     * Unlike parseColor, every string that is not a hex color or empty is converted to a number
     * and treated as one-based. "3" checks and reads position 2 of the table, and an index with no
     * entry gives the empty color.
     */
    public static DrawingColor parseColorIndex(String colorIndex, ColorEntryCollection colors)
    {
        // all available colors
        ColorEntryCollection colorTable = (colors.getCount() > 0) ? colors : defaultColors;
		if (new Regex("#([a-f]|[A-F]|[0-9]){6}").match(colorIndex).isSuccess())
			return DrawingColor.fromHtml(colorIndex);
		if (colorIndex == null || StringHelper.equals(colorIndex, ""))
		{
		    return DrawingColor.getEmpty();
		}
		else 
		{
	        int ix = Convert.toInt32(colorIndex);
	
	        if (colorTable.isExist(ix - 1))
	        {
	            ColorEntry item = colorTable.get(ix - 1);
	            return item.getColor();
	        }
	        return DrawingColor.getEmpty();
		}
    }
    
    /**
     * A specified font name is looked up by name. Otherwise the Asian font index is used when it
     * is positive and not 309, 124, 7, 4 or 5, or whenever the language ID is 2052, because the ||
     * binds loosest; failing both, the Latin font index is used. When no Font is found the factory
     * receives an empty name, and exceptions from the factory propagate.
     */
    public static RenderFont createFontStyle(Char textStyle, FontCollection fonts, float fontSize, String fontName) throws Exception
    {
		Font font = null;
		
		if (FontNameUtil.isSpecified(textStyle.getFontName().getValue()))
		{
			font = fonts.findByName(textStyle.getFontName().getValue());
		}
		else
		{
	    	if (textStyle.getAsianFont().getValue() > 0 && 
	    		(textStyle.getAsianFont().getValue() != 309 && textStyle.getAsianFont().getValue() != 124 && textStyle.getAsianFont().getValue() != 7 && textStyle.getAsianFont().getValue() != 4 && textStyle.getAsianFont().getValue() != 5) || textStyle.getLangID().getValue() == 2052)
		    {
				font = fonts.getFont(textStyle.getAsianFont().getValue());
		    }
		    else
		    {
			    font = fonts.getFont(textStyle.getFont().getValue());
		    }
		}
    	
    	RenderFont fontStyle = null;
	
		if (font != null)
		{
	    	fontStyle = FontFactory.getInstance().createFont(font.getName(), fontSize, ShapeHelper.getCharStyleFlags(textStyle), fontName);
		}
		else
		{
	    	fontStyle = FontFactory.getInstance().createFont("", fontSize, ShapeHelper.getCharStyleFlags(textStyle), fontName);
		}
	
		// Use the complex script font for these languages
		if (fontStyle.isComplexScript() &&
	        (textStyle.getLangID().getValue() == 1037 || // Hebrew
	        textStyle.getLangID().getValue() == 2057 ||
	        textStyle.getLangID().getValue() == 1025) && // Arabic (Saudi Arabia)
	        textStyle.getComplexScriptFont().getValue() > 0)
		{
			// Replaces the style built above only when the created font is complex script, the
			// language ID is 1037, 2057 or 1025, and a complex script font index is set. A missing
			// font again gives an empty name.
			font = fonts.getFont(textStyle.getComplexScriptFont().getValue());
			if (font != null)
			{
				fontStyle = FontFactory.getInstance().createFont(font.getName(), fontSize, ShapeHelper.getCharStyleFlags(textStyle), fontName);
			}
			else
			{
				fontStyle = FontFactory.getInstance().createFont("", fontSize, ShapeHelper.getCharStyleFlags(textStyle), fontName);
			}
		}
	
		// Case is copied onto the font only when it is set on the character style.
		if (!textStyle.getCase().isUnset() && fontStyle != null)
		{
			fontStyle.setCase(textStyle.getCase());
		}
	
		return fontStyle;
    }
    
    /**
     * Scales value by 72 and fontScale and truncates to hundredths. It then snaps to the nearest
     * multiple of 12 hundredths, with remainder 6 rounding up, and divides by 100 and 72 without
     * undoing fontScale. Example: value 1 and fontScale 0.0625 give 450; remainder 6 rounds up to
     * 456, returning 4.56/72, about 0.0633.
     */
    static float roundToPoints(double value, double fontScale)
    {
    	int px = (int)(value * 72.0 * fontScale * 100.0);
    	int rem = px%12;
        if (rem < 6)
            return (float)(px - rem) / 100f / 72f;
        else
            return (float)(px + 12 - rem) / 100f / 72f;        
    }
    
    /// <summary>
    /// Gets the char style flags.
    /// </summary>
    /// <param name="style">The style.</param>
    /// <returns></returns>
    private static int getCharStyleFlags(Char style)
    {
    	int charStyleFlags = 0;
    	
		// Keeps only the low four bits of the style value. The switch then clears the result for
		// Integer.MIN_VALUE and for exactly 8, so style 8 gives 0 but style 9 keeps 9.
		charStyleFlags = (style.getStyle().getValue() & 0x0f);
    	switch (style.getStyle().getValue())
		{
			case Integer.MIN_VALUE:
				charStyleFlags = 0;
			break;
			case 8:
				charStyleFlags = 0;
			break;
		}
    	
		// Strikethrough sets bit 8 regardless of the style value.
		if (style.isStrikethrough()) charStyleFlags = (charStyleFlags | 8);
		return charStyleFlags;
    }
    
    /**
     * An empty membership string means visible. Otherwise a listed layer counts only when both
     * its Visible and its Print values equal 1.
     */
    public static boolean isShapeVisible(Shape shape, Page page)
    {
		if (StringHelper.equals(shape.getLayerMem().getLayerMember().getValue(), ""))
		{
		    return true;
		}
		else
		{
			boolean visible = false; 
			// The layer membership is specified, check the layers
 	        LayerCollection filtered = ShapeHelper.filterLayers(shape.getLayerMem().getLayerMember().getValue(), page.getPageSheet().getLayers());

		    // The loop stops at the first filtered layer that is both visible and printing.
		    Iterator iterator = filtered.iterator();
		    while (iterator.hasNext())
		    {
		    	Layer layer = (Layer) iterator.next();
		    	visible = (layer.getVisible().getValue() == 1 && layer.getPrint().getValue() == 1);
		    	if (visible) break;
		    }
		    // Listed indexes that match no page layer are dropped by filterLayers, so a list of
		    // only unknown indexes leaves the shape visible.
		    if (filtered.getCount() == 0) visible = true;
		    
		    return visible;
		}
    }
    
    /**
     * Filter layers
     * 
     * @param layersMemberList the semicolon separated layer indexes
     * @param layersFromPage the layers of the page
     * @return copies of the listed layers that exist on the page
     */
    public static LayerCollection filterLayers(String layersMemberList, LayerCollection layersFromPage)
    {
    	LayerCollection layers = new LayerCollection(null);
    	// Each token is used directly as the index for isExist and get, with no minus one as in
    	// parseColorIndex. "0;2" looks at indexes 0 and 2, and a repeated index adds a second
    	// copy.
    	String[] tokens = StringHelper.split(layersMemberList, ';');
    	for (String token: tokens)
    	{
    		int ix = Convert.toInt32(token);
	    	if (layersFromPage.isExist(ix))
	    	{
	    		// A new Layer is filled with copyFrom, so the returned collection never holds the
	    		// page's own Layer instances.
	    		Layer layer = new Layer();
	    		layer.copyFrom(layersFromPage.get(ix));
	    		layers.add(layer);
	    	}
    	}
    	return layers;
    }
}
