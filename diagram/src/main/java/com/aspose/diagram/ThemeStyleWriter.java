/*
 * Writes a theme's settings through an XmlWriter as string attributes, one per ThemeProps getter,
 * each named after its getter. The constructor holds the settings and the writer.
 * writeThemeSettings calls the single-attribute writers in a fixed order: scheme indexes, quick
 * style colors, quick style matrices, quick style type and variation, then variation indexes. The
 * output order of the attributes follows that call order.
 */
package com.aspose.diagram;

class ThemeStyleWriter
{
	private ThemeProps	settings;
	private XmlWriter	writer;
	
	ThemeStyleWriter(ThemeProps settings, XmlWriter writer)
	{
		this.settings = settings;
		this.writer = writer;
	}
	
	/**
	 * Every call writes to the same writer in turn, so reordering these calls reorders the
	 * attributes in the output.
	 */
	void writeThemeSettings() throws Exception
	{
		writeThemeIndex();
		writeColorSchemeIndex();
		writeConnectorSchemeIndex();
		writeEffectSchemeIndex();
		writeFontSchemeIndex();
		
		// Quick style colors for line, fill, shadow and font follow the five scheme indexes.
		writeQuickStyleLineColor();
		writeQuickStyleFillColor();
		writeQuickStyleShadowColor();
		writeQuickStyleFontColor();
		
		// The matrix attributes come after the colors, in line, fill, effects and font order.
		writeQuickStyleLineMatrix();
		writeQuickStyleFillMatrix();
		writeQuickStyleEffectsMatrix();
		writeQuickStyleFontMatrix();
		
		writeQuickStyleType();
		writeQuickStyleVariation();
		
		// The variation color and style indexes are written last.
		writeVariationColorIndex();
		writeVariationStyleIndex();
	}
	
	void writeThemeIndex() throws Exception
	{
		// The getter's result is passed on unchanged. No empty or null check is made here, so
		// whatever handling those get comes from writeStringAttribute.
		writer.writeStringAttribute("ThemeIndex", settings.getThemeIndex() );
	}
	
	void writeColorSchemeIndex() throws Exception
	{
		writer.writeStringAttribute("ColorSchemeIndex", settings.getColorSchemeIndex() );
	}
	
	void writeConnectorSchemeIndex() throws Exception
	{
		writer.writeStringAttribute("ConnectorSchemeIndex", settings.getConnectorSchemeIndex());
	}
	
	void writeEffectSchemeIndex() throws Exception
	{
		writer.writeStringAttribute("EffectSchemeIndex", settings.getEffectSchemeIndex());
	}
	
	void writeFontSchemeIndex() throws Exception
	{
		writer.writeStringAttribute("FontSchemeIndex", settings.getFontSchemeIndex());
	}
	
	void writeQuickStyleLineColor() throws Exception
	{
		writer.writeStringAttribute("QuickStyleLineColor", settings.getQuickStyleLineColor());		
	}
	
	void writeQuickStyleFillColor() throws Exception
	{
		writer.writeStringAttribute("QuickStyleFillColor", settings.getQuickStyleFillColor());
	}
	
	void writeQuickStyleShadowColor() throws Exception
	{
		writer.writeStringAttribute("QuickStyleShadowColor", settings.getQuickStyleShadowColor());
	}
	
	void writeQuickStyleFontColor() throws Exception
	{
		writer.writeStringAttribute("QuickStyleFontColor", settings.getQuickStyleFontColor());
	}
	
	void writeQuickStyleLineMatrix() throws Exception
	{
		writer.writeStringAttribute("QuickStyleLineMatrix", settings.getQuickStyleLineMatrix());
	}
	
	void writeQuickStyleFillMatrix() throws Exception
	{
		writer.writeStringAttribute("QuickStyleFillMatrix", settings.getQuickStyleFillMatrix());
	}
	
	void writeQuickStyleEffectsMatrix() throws Exception
	{
		writer.writeStringAttribute("QuickStyleEffectsMatrix", settings.getQuickStyleEffectsMatrix());
	}
	
	void writeQuickStyleFontMatrix() throws Exception
	{
		writer.writeStringAttribute("QuickStyleFontMatrix", settings.getQuickStyleFontMatrix());
	}
	
	void writeQuickStyleType() throws Exception
	{
		writer.writeStringAttribute("QuickStyleType", settings.getQuickStyleType());
	}
	
	void writeQuickStyleVariation() throws Exception
	{
		writer.writeStringAttribute("QuickStyleVariation", settings.getQuickStyleVariation());
	}
	
	void writeVariationColorIndex() throws Exception
	{
		writer.writeStringAttribute("VariationColorIndex", settings.getVariationColorIndex());
	}
	
	void writeVariationStyleIndex() throws Exception
	{
		writer.writeStringAttribute("VariationStyleIndex", settings.getVariationStyleIndex());
	}
}
