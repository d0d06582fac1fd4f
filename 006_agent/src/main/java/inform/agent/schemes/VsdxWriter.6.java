package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;

public class VsdxWriter
{
	private double _schemeScale = 1.0;
	private boolean _isHidden = false;
	private boolean _useMasterPart = false;
	private boolean _usePageMasterDefMode = false;
	private int _shapeCount = 6;
	private int _pageMasterDefID = 0;
	private boolean _relationshipTestMode = false;
	PhxGraphicInsert _curInsert = null;
	private StringBuilder _visioPagesPage1Part = new StringBuilder();
	private StringBuilder _visioMastersMasterPart = new StringBuilder();
	private StringBuilder _pageMasterDef = new StringBuilder();
	private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
	private void writeParagraph(Paragraph paragraph, int parentId, double parentWidth, double parentHeight,
	double parentWidthCoeff, double parentHeightCoeff) throws Exception
	{
		// Test mode writes no markup; it only maps a contained paragraph's ID to the current
		// _shapeCount, which this method never advances.
		if (_relationshipTestMode)
		{
			if (paragraph.ContainerID != 0)
			{
				_relationshipHashTable.put(paragraph.ID, _shapeCount);
			}
			return;
		}

		// Master parts use a factor of 1.0; otherwise a scheme scale of 2.0 gives 50.8.
		double xSchemeScale = _schemeScale * 25.4;
		if (_useMasterPart)
		{
			xSchemeScale = 1.0;
		}

		// Empty or missing lines produce no shape at all, and a "symbol" font first line is
		// skipped too.
		if(paragraph.Lines == null || paragraph.Lines.isEmpty()) return;
		RectTextLine line = ((RectTextLine)paragraph.Lines.get(0));
		if(line.FontName.equalsIgnoreCase("symbol")) return;
		int xLayerId = getLayerIndex(paragraph);
		ShapeStyle xShapeStyle = new ShapeStyle();
		// A zero lfHeight (below 1e-12) is replaced by two thirds of the first line's SideY shared
		// over all lines: SideY 9 with 3 lines gives 2*9/3/3 = 2.0 before conversion.
		String xFontSize = getTrueFloatValStr(mmToInch(((paragraph.lfHeight  < 1e-12 )? (2.0*line.SideY / 3.0 / paragraph.Lines.size()):paragraph.lfHeight)) * xSchemeScale);
		double angle = paragraph.TransProps==null?0:paragraph.TransProps.Angle;
		StringBuilder xCurrentPart;
		fillShapeStyle(paragraph, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

		// In page master mode the shape gets only position, size and font size, then the method
		// returns before margins, geometry and text are written.
		if (_curInsert != null && _usePageMasterDefMode)
		{
			_pageMasterDef.append(String.format(getShapeMasterShapeFontTemplate(),
			_shapeCount,
			_pageMasterDefID,
			xShapeStyle.pinX,
			xShapeStyle.pinY,
			xShapeStyle.width,
			xShapeStyle.widthFStr,
			xShapeStyle.height,
			xShapeStyle.heightFStr,
			xShapeStyle.locPinX,
			xShapeStyle.locPinXFStr,
			xShapeStyle.locPinY,
			xShapeStyle.locPinYFStr,
			xFontSize));
			// Angle is non-zero only when TransProps was non-null, so this cannot throw; it
			// restores the value read before fillShapeStyle ran. A zero angle is never written
			// back.
			if(angle != 0) paragraph.TransProps.Angle = angle;
			return;
		}

		if (!paragraph.ShowBackground)
		{
			xShapeStyle.fillPattern = "0";
			xShapeStyle.linePattern = "0";
		}

		if (_useMasterPart)
		{
			xCurrentPart = _visioMastersMasterPart;
			xLayerId = 0;
		}
		else if (_curInsert != null && _usePageMasterDefMode)
		{
			xCurrentPart = _pageMasterDef;
		}
		else
		{
			xCurrentPart = _visioPagesPage1Part;
		}
		xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(),
		_shapeCount,
		xShapeStyle.pinX,
		xShapeStyle.pinXFStr,
		xShapeStyle.pinY,
		xShapeStyle.pinYFStr,
		xShapeStyle.width,
		xShapeStyle.widthFStr,
		xShapeStyle.height,
		xShapeStyle.heightFStr,
		xShapeStyle.locPinX,
		xShapeStyle.locPinXFStr,
		xShapeStyle.locPinY,
		xShapeStyle.locPinYFStr,
		xShapeStyle.angle,
		xLayerId,
		xShapeStyle.color,
		xShapeStyle.bkColor,
		xShapeStyle.pColor,
		xShapeStyle.lineWeight,
		xShapeStyle.linePattern,
		xShapeStyle.lineCap,
		xShapeStyle.fillPattern,
		xShapeStyle.transparent,
		xShapeStyle.transparentBorder));

		xCurrentPart.append(String.format(getMargnsTemplate(),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.LeftMargin) * xSchemeScale),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.RightMargin) * xSchemeScale),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.TopMargin) * xSchemeScale),
		getTrueFloatValStr(SchemeUtils.mmToInch(paragraph.BottomMargin) * xSchemeScale)));

		if (!_useMasterPart)
		{
			// The vertical alignment cell is left out only for an inscribed, autosized Attribute
			// whose parent exists and is not a layer.
			if (!(paragraph instanceof Attribute) || !((Attribute)paragraph).Inscribe || !((Attribute)paragraph).AutoSize || paragraph.ParentGB==null||SchemeObjectsTypes.ObjTypeIsLayer(paragraph.ParentGB.shapeType()))
			{
				{
					xCurrentPart.append(String.format("<Cell V=\"%d\" N=\"VerticalAlign\"/>", getVisioVAlign(paragraph.VertAlign)));
				}
			}
			xCurrentPart.append(getShapeRelationshipContent(paragraph));

		}
		if (_isHidden)
		{
			xCurrentPart.append("<Cell V=\"1\" N=\"HideText\"/>");
		}

		if (paragraph.isPart() && paragraph.isFontBgColorSetted && paragraph.fontBgColor != null)
		{
			xCurrentPart.append(String.format("<Cell N=\"TextBkgnd\" V=\"%s\"/>", getColorCode(paragraph.fontBgColor)));
		}


			// Only page shapes with a parent get a double-click that opens the text window.
			if (!_useMasterPart && !_usePageMasterDefMode && parentId != 0)
			{
				xCurrentPart.append("<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>");
			}

		// A gradient is written only when the background is shown, since a hidden background
		// already zeroed the fill pattern.
		if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1") && paragraph.ShowBackground)
		{
			xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(),
			xShapeStyle.fillGradientDir,
			xShapeStyle.fillGradientAngle,
			xShapeStyle.colorRowIX0,
			xShapeStyle.colorRowIX1,
			xShapeStyle.stopPositionIX1,
			xShapeStyle.colorRowIX2));
		}

		xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(),
		0,
		xShapeStyle.noFill,
		((_isHidden?1:0))));

			//geometry
		xCurrentPart.append("<Row IX=\"1\" T=\"RelMoveTo\">").
		append(" <Cell V=\"0\" N=\"X\"/>").
		append(" <Cell V=\"0\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"2\" T=\"RelLineTo\">").
		append(" <Cell V=\"1\" N=\"X\"/>").
		append(" <Cell V=\"0\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"3\" T=\"RelLineTo\">").
		append(" <Cell V=\"1\" N=\"X\"/>").
		append(" <Cell V=\"1\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"4\" T=\"RelLineTo\">").
		append(" <Cell V=\"0\" N=\"X\"/>").
		append(" <Cell V=\"1\" N=\"Y\"/>").
		append("</Row>").
		append("<Row IX=\"5\" T=\"RelLineTo\">").
		append(" <Cell V=\"0\" N=\"X\"/>").
		append(" <Cell V=\"0\" N=\"Y\"/>").
		append("</Row>");
		xCurrentPart.append("</Section>");

		if (!paragraph.isPart())
		{
			String xFontName = repairFontName(line.FontName);
			String xFontColor = xShapeStyle.fontColor;
			int xBuffInt = 0;
			// Only style bits 1, 2 and 4 are copied; bit 8 becomes strikethrough and any higher
			// bits are dropped.
			if ((line.FontStyle & 1) != 0)
			{
				xBuffInt |= 1;
			}
			if ((line.FontStyle & 2) != 0)
			{
				xBuffInt |= 2;
			}
			if ((line.FontStyle & 4) != 0)
			{
				xBuffInt |= 4;
			}
			String xFontStyle = String.valueOf(xBuffInt);
			String xFontStrikethru = "0";
			if ((line.FontStyle & 8) != 0)
			{
				xFontStrikethru = "1";
			}
			String xFontScale = getTrueFloatValStr(paragraph.WidthScale);
		//Criar aba
			xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\"/></Section>");
		//CriarSecao de char
			xCurrentPart.append("<Section N=\"Character\">")
			.append(String.format(getAttribChrSectnTemplate(),
			0,//row
			xFontName,//fontName
			xFontColor,//FontColor
			xFontStyle,//fontStyle
			xFontSize,//Height
			xFontStrikethru, //Strikethru\ DubleLine
			xFontScale,
			0,//Pos
			getTrueFloatValStr(((double)paragraph.TransparentText)/255)))

			.append("</Section>");
			// The line spacing is always written negative, whatever the sign of LineSpacing.
			xCurrentPart.append(String.format("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/></Row></Section>", getTrueFloatValStr(Math.abs(paragraph.LineSpacing)), getVisioHAlign(paragraph.Align)));
			xCurrentPart.append("<Text>");
			String xText = "";
			if (paragraph.Lines.size() > 1)
			{
				for (int i = 0; i < paragraph.Lines.size(); i++)
				{
					if (i == 0)
					{
						xText = correctText(((RectTextLine)paragraph.Lines.get(i)).Text);
					}
					else
					{
						xText += ("\n" + correctText(((RectTextLine)paragraph.Lines.get(i)).Text));
					}
				}
			}
			else
			{
				xText = correctText(((RectTextLine)paragraph.Lines.get(0)).Text);
			}
			xCurrentPart.append(String.format(getAttribTextCellTemplate(),
			0,
			0,
			0,
			xText));

			xCurrentPart.append("</Text>");
		}
		else
		{//PartText
			xCurrentPart.append("<Section N=\"Tabs\"><Row IX=\"0\">");
			xCurrentPart.append(String.format("<Cell N=\"Position0\" V=\"%s\"/><Cell N=\"Alignment0\" V=\"0\"/>", getTrueFloatValStr(mmToInch(paragraph.TabStopPosition) * xSchemeScale)));
			xCurrentPart.append("</Row></Section>");

			xCurrentPart.append(String.format("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell V=\"-%s\" N=\"SpLine\"/><Cell V=\"%d\" N=\"HorzAlign\"/>", getTrueFloatValStr(Math.abs(paragraph.LineSpacing)), getVisioHAlign(paragraph.Align)));

			// Indents and spacing come from the first line's paragraphLine only; without it the
			// row has just SpLine and HorzAlign.
			if (!paragraph.Lines.isEmpty())
			{
				line = ((RectTextLine)paragraph.Lines.get(0));

				if (line != null)
				{
					RectTextLine.ParagraphLine pLine = line.paragraphLine;

					if (pLine != null)
					{
						xCurrentPart.append(String.format("<Cell N=\"IndFirst\" V=\"%s\"/><Cell N=\"IndLeft\" V=\"%s\"/><Cell N=\"IndRight\" V=\"%s\"/><Cell N=\"SpBefore\" V=\"%s\"/><Cell N=\"SpAfter\" V=\"%s\"/>",
						getTrueFloatValStr(mmToInch(pLine.firstIndent) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.leftIndent) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.rightIndent) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.spaceBefore) * xSchemeScale),
						getTrueFloatValStr(mmToInch(pLine.spaceAfter) * xSchemeScale)));
					}
				}
			}

			xCurrentPart.append("</Row>");
			xCurrentPart.append("</Section>");
			//Character: one row per non-empty text part
			xCurrentPart.append("<Section N=\"Character\">");
			// Character rows and text cells are paired by this index, so both loops below must
			// skip exactly the same parts (null or void text) or the runs will take the wrong
			// formatting.
			int idx = 0;

			for (int i = 0; i < paragraph.Lines.size();i++ )
			{
				line = (RectTextLine)paragraph.Lines.get(i);

				if (line != null)
				{
					for (int j = 0; j < line.Parts.size(); j++)
					{
						RectTextLine.PartTextLine part = (RectTextLine.PartTextLine)line.Parts.get(j);
						if(part == null || Strings.isVoid(part.text)) continue;
						String xFontName = repairFontName(part.fontName);
						String xFontColor = getColorCode(part.fontColor);
						xFontSize = getTrueFloatValStr(mmToInch(part.fontHeight) * xSchemeScale);

						int xBuffInt = 0;
						if ((part.fontStyle & 1) != 0)
						{
							xBuffInt |= 1;
						}
						if ((part.fontStyle & 2) != 0)
						{
							xBuffInt |= 2;
						}
						if ((part.fontStyle & 4) != 0)
						{
							xBuffInt |= 4;
						}
						String xFontStyle = String.valueOf(xBuffInt);
						String xFontStrikethru = "0";
						if ((part.fontStyle & 8) != 0)
						{
							xFontStrikethru = "1";
						}
						String xFontScale = getTrueFloatValStr(paragraph.WidthScale);
						int pos = 0;
						// ssScript 1 maps to position 2 and 2 to position 1; any other value gives
						// 0.
						if (part.ssScript == 1)
						{
							pos = 2;
						}
						if (part.ssScript == 2)
						{
							pos = 1;
						}
						xCurrentPart.append(String.format(getAttribChrSectnTemplate(),
						idx,
						xFontName,
						xFontColor,
						xFontStyle,
						xFontSize,
						xFontStrikethru,
						xFontScale,
						pos,getTrueFloatValStr(((double)paragraph.TransparentText)/255)));
						idx++;
					}
				}
			}
			xCurrentPart.append("</Section>");

			xCurrentPart.append("<Text>");

			idx = 0;
			for (int i = 0; i < paragraph.Lines.size();i++)
			{
				line = (RectTextLine)paragraph.Lines.get(i);

				if (line != null)
				{
					// A newline precedes every non-null line after the first, even one whose parts
					// are all void, so line breaks survive; null lines add none.
					if (i > 0)
					{
						xCurrentPart.append("\n");
					}
					for (int j = 0; j < line.Parts.size(); j++)
					{
						RectTextLine.PartTextLine part = (RectTextLine.PartTextLine)line.Parts.get(j);
						if(part == null || Strings.isVoid(part.text)) continue;
						xCurrentPart.append(String.format(getAttribTextCellTemplate(),
						idx,
						0,
						0,
						correctText(part.text)));
						idx++;
					}
				}
			}
			xCurrentPart.append("</Text>");

		}
		xCurrentPart.append("</Shape>");

		if(angle != 0) paragraph.TransProps.Angle = angle;
	}
	/**
	 * The template takes the numeric relationship id and the media file name, in that order.
	 */
	private String getRelationshipMediaTemplate() throws Exception
	{
		StringBuilder xTemplate = new StringBuilder();
		xTemplate.append("<Relationship Id=\"rId%d\"").append(" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\"").append(" Target=\"../media/%s\"/>");

		return xTemplate.toString();
	}
	// reads an unsigned 16-bit little-endian value at offs
	private int getShortLittleEndian(byte[] a,int offs )
	{
		// Masking stops sign extension, so bytes 0x34, 0x12 give 0x1234; offs+1 must lie inside
		// the array.
		return (a[offs]&0xff) | ((a[offs+1]&0xff)<<8);
	}
}
