package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {
	private final Scheme _scheme;

	private ZipOutputStream _zipOutputStream = null;
	private boolean _isHidden = false;
	private boolean _useMasterPart = false;
	private boolean _usePageMasterDefMode = false;
	private int _shapeCount = 6;
	private int _pageMasterDefID = 0;
	/**
	 * When this is set, logging, scale balancing and stream writes are suppressed.
	 */
	private boolean _relationshipTestMode = false;

	PhxGraphicInsert _curInsert = null;
	GraphicBlock _primBlock = null;

	private double _currentPageId = 0;
	private StringBuilder _visioPagesPagesPart = new StringBuilder();
	private StringBuilder _visioPagesPage1Part = new StringBuilder();
	/**
	 * This maps container IDs to the IDs of the shapes written for them.
	 */
	private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

	private void writeLayer(final PhxLayer layer, final int index) throws Exception {
		// An empty caption falls back to the text "Слой" followed by the layer index.
		String xLayerCaption = (layer.StringProps == null) ? null : layer.StringProps.Caption;
		if (Strings.isVoid(xLayerCaption)) {
			xLayerCaption = "Слой" + String.valueOf(index);
		}
		xLayerCaption = correctText(xLayerCaption);

		// The caption is passed twice. Visibility gives 1 or 0, while the Selectable flag is
		// inverted.
		_visioPagesPagesPart.append(String.format(getPagesLayerTemplate(), index, xLayerCaption,
				layer.Visible  ? 1 : 0,
				layer.Selectable ? 0 : 1,
				xLayerCaption));
	}

	// Recursive drawing function
	private void writeShape( final BaseGraphic graphic,
							 final int parentId,
							 final double parentWidth,
							 final double parentHeight,
							 final double parentWidthCoeff,
							 final double parentHeightCoeff ) throws Exception {

		// Both counters advance before any early return, so a shape skipped for a missing or
		// non-exportable layer still uses up an ID.
		_shapeCount++;
		_pageMasterDefID++;

		// Check layer

		SchemeObject xObj = _scheme.layerById(graphic.LayerID);
		// The layer is looked up on the shape first, then on the current insert, then on the
		// cosmetic layer. If none is found, the shape is dropped, and the loss is logged only
		// outside relationship test mode.
		if (xObj == null) {
			if (_curInsert != null) {
				xObj = _scheme.layerById(_curInsert.LayerID);
			}
			else {
				xObj = getCosmeticLayer();
			}
			if (xObj == null) {
				if (!_relationshipTestMode) {
					Core.logger.info("Ошибка записи фигуры: отсутствует косметический слой");
				}
				return;
			}
		}
		PhxLayer xLayer = (PhxLayer) xObj.BG;
		// A non-exportable layer skips the shape and every nested shape. This returns before
		// _isHidden changes, so nothing needs restoring.
		if (!xLayer.Exportable) {
			return;
		}
		// The hidden state is inherited by nested shapes during recursion and restored on exit.
		final boolean oldIsHidden = _isHidden;
		if (graphic.Hidden) {
			_isHidden = true;
		}

		// Balance object transformation scale to prevent double scaling.

		if (!_relationshipTestMode && // Don't balance transformation scale if in relationship test mode
		    !_useMasterPart && // Don't balance transformation scale if writing the master part
		    graphic.ParentGB != null && // Don't balance transformation scale if shape has no parent
		    graphic.TransProps != null && // Don't balance transformation scale if shape has no transformation
		    !SchemeObjectsTypes.ObjTypeIsText(graphic.shapeType())
		) {
			// Taking an approximate definition of insert without exceptions
			final boolean inInsert = ((graphic.ParentGB.ParentGB != null) && (graphic.ParentGB.ParentGB.shapeType() == 207));

			// Balancing applies only to shapes inside an insert, or to direct children of a
			// top-level shape.
			if (inInsert || (graphic.ParentGB.ParentGB == null)) {

				double parentScaleX = 1.0;
				double parentScaleY = 1.0;

				final double angle =
						(graphic.TransProps == null) ? 0.0 : graphic.TransProps.Angle;

				// Check if angle is a multiple of 90 degrees

				if (Math.abs(angle - 90.0*(int)(angle / 90)) <= 0.5) {
					// Inside an insert, the scale comes from the grandparent (the insert) rather
					// than from the direct parent.
					BaseGraphic parent = inInsert ? graphic.ParentGB.ParentGB : graphic.ParentGB;
					// This is true for quarter turns such as 90 or 270, where the shape's X axis
					// lies along the parent's Y axis, so the parent scales are swapped.
					boolean vert = Math.abs(angle - 180.0 * (int) (angle / 180)) > 0.5;

					if (!vert) {
						if (graphic.FixScaleX && parent.TransProps != null) {
							parentScaleX = parent.TransProps.ScaleX;
						}
						if (graphic.FixScaleY && parent.TransProps != null) {
							parentScaleY = parent.TransProps.ScaleY;
						}
					}
					else {
						if (graphic.FixScaleX && parent.TransProps != null) {
							parentScaleY = parent.TransProps.ScaleX;
						}
						if (graphic.FixScaleY && parent.TransProps != null) {
							parentScaleX = parent.TransProps.ScaleY;
						}
					}
					// This divides the scheme's own TransProps in place, so the model object keeps
					// the balanced scale after export.
					graphic.TransProps.ScaleX /= parentScaleX;
					graphic.TransProps.ScaleY /= parentScaleY;

				}
			}
		}

		// Draw an object

		if (graphic instanceof Polygon) {
			writePolygon((Polygon) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Region) {
			writeRegion((Region) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Spline) {
			writeSpline((Spline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Polyline) {
			writePolyline((Polyline) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Pie) {
			writePie((Pie) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Ellipse) {
			writeEllipse((Ellipse) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Paragraph) {
			writeParagraph((Paragraph) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Image) {
			writeImage((Image) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Rectangle) {
			writeRectangle((Rectangle) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Container) {
			writeContainer((Container) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof PhxGraphicInsert) {
			writeGraphicInsert((PhxGraphicInsert) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof GraphicBlock) {
			writeGraphicBlock((GraphicBlock) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}
		else if (graphic instanceof Guide) {
			writeGuide((Guide) graphic, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
		}

		// Flush shapes to the stream to the sheet part

		if (!_relationshipTestMode && _visioPagesPage1Part.length() > 0) {
			_zipOutputStream.write(_visioPagesPage1Part.toString().getBytes("UTF-8"));
			_visioPagesPage1Part.setLength(0);
		}

		// Restore previous context due to recursion drawing

		_isHidden = oldIsHidden;
	}

	private int getLayerIndex(final BaseGraphic shape) {
		if (_useMasterPart) {
			return 0;
		}
		int index = 0;
		PhxLayer xCurrLayer = null;
		// Only exportable layers on the current page are counted, in SortLayers order. A layer
		// that is not found yields 0, the same as the first layer.
		for (int i = 0; i < _scheme.SortLayers.size(); i++) {
			xCurrLayer = (PhxLayer) _scheme.SortLayers.get(i).BG;
			if (xCurrLayer.Exportable && xCurrLayer.PageId == _currentPageId) {
				// Layer IDs are doubles, so they are compared with a tolerance.
				if (Math.abs(shape.LayerID - xCurrLayer.ID) <= 1e-12) {
					return index;
				}
				else {
					index++;
				}
			}
		}
		return 0;
	}

	private static int convertArrowTypeToVisioType(final int arrowType) {
		switch (arrowType) {
			case 1 : return 14;
			case 2 : return 12;
			case 3 : return 13;
			case 5 : return 1;
			case 7 : return 10;
			case 8 : return 20;
			case 9 : return 9;
			case 10 : return 11;
			case 11 : return 21;
			case 14 : return 2;
			case 15 : return 15;
			case 16 : return 3;
			case 17 : return 4;
			case 19 : return 24;
			case 20 : return 27;
			case 22 : return 22;
			case 23 : return 38;
			case 24 : return 34;
			case 25 : return 25;
			case 26 : return 30;
			case 27 : return 29;
			case 28 : return 28;
			case 29 : return 43;
			case 30 : return 39;
			case 31 : return 40;
			case 32 : return 20;
		}
		// Unknown types fall back to 14, the same value as type 1. Types 8 and 32 both map to 20.
		return 14;
	}

	private static boolean inRange(final double value, final double min, final double max) {
		return value <= max && value >= min;
	}

	private static int convertArrowSizeToVisioSize(final int arrowType, final double size) {
		final double visArrowSizeVerySmall = 0.25;
		final double visArrowSizeSmall = 0.5;
		final double visArrowSizeMedium = 0.75;
		final double visArrowSizeLarge = 1.0;
		final double visArrowSizeVeryLarge = 1.25;
		final double visArrowSizeJumbo = 3.25;

		final double TOL = 0.1; // Tolerance in measured arrow size relative to the enumeration value

		double buff = 0;

		// The divisor depends on the arrow type, so that sizes from different types map onto the
		// same buckets.
		switch (arrowType) {
			case 1 :
			case 2 :
			case 3 : buff = size / 3; break;
			case 7 :
			case 8 :
			case 10 :
			case 11 : buff = size / 1.2; break;
			case 9 :
			case 19 :
			case 20 : buff = size / 1.5; break;
			case 16 :
			case 18 : buff = size / 2; break;
			case 17 : buff = size / 1.65; break;
			default : buff = size / 3;
		}

		// The ranges overlap by TOL and the first match wins, so each bucket reaches TOL past its
		// nominal upper value. For example, type 1 with size 2.4 gives 0.8, which falls in bucket
		// 2. A negative quotient matches no range and yields 6.
		if (inRange(buff, 0, visArrowSizeVerySmall + TOL)) {
			return 0;
		}
		if (inRange(buff, visArrowSizeVerySmall, visArrowSizeSmall + TOL)) {
			return 1;
		}
		if (inRange(buff, visArrowSizeSmall, visArrowSizeMedium + TOL)) {
			return 2;
		}
		if (inRange(buff, visArrowSizeMedium, visArrowSizeLarge + TOL)) {
			return 3;
		}
		if (inRange(buff, visArrowSizeLarge, visArrowSizeVeryLarge + TOL)) {
			return 4;
		}
		if (inRange(buff, visArrowSizeVeryLarge, visArrowSizeJumbo + TOL)) {
			return 5;
		}
		return 6;
	}

	private String getShapePropertySectionContent(final PhxGraphicInsert graphic) {
		// A null insert or an empty parameter list gives an empty string.
		if (graphic == null || graphic.BlockParams.size() == 0) {
			return "";
		}
		StringBuilder propertySection = new StringBuilder();
		propertySection.append("<Section N='Property'>");
		{
			for (int i = 0; i < graphic.BlockParams.size(); i++) {
				PrimParam param = graphic.BlockParams.get(i);
				// Names and values are escaped because the attributes use single quotes.
				propertySection.append(String.format("    <Row N='%s'>",
						replaceApostropheWithEntity(param.getName())));
				{
					propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>",
							replaceApostropheWithEntity(param.getValue()),
							param.getVisioValueType()
					));
				}
				propertySection.append("    </Row>");
			}
		}
		propertySection.append("</Section>");
		return propertySection.toString();
	}

	private String getMasterPropertySectionContent(final GraphicBlock block) {
		if (block == null || block.BlockParams.size() == 0) {
			return "";
		}
		StringBuilder propertySection = new StringBuilder();
		propertySection.append("<Section N='Property'>");
		{
			for (int i = 0; i < block.BlockParams.size(); i++) {
				PrimParam param = block.BlockParams.get(i);
				propertySection.append(String.format("    <Row N='%s'>",
						replaceApostropheWithEntity(param.getName())));
				{
					propertySection.append(String.format("        <Cell N='Value' V='%s' U='%s'/>",
							replaceApostropheWithEntity(param.getValue()),
							param.getVisioValueType()
					));
					propertySection.append("        <Cell N='Prompt' V=''/>");
					propertySection.append(String.format("        <Cell N='Label' V='%s'/>",
							replaceApostropheWithEntity(param.getCaption())
					));
					propertySection.append(String.format("        <Cell N='Format' V='%s'/>",
							replaceApostropheWithEntity(String.join(";",
							param.getDict())
					)));
					propertySection.append("        <Cell N='SortKey' V=''/>");
					propertySection.append(String.format("        <Cell N='Type' V='%s'/>",
							param.getVisioParamType()
					));
					propertySection.append("        <Cell N='Invisible' V='0'/>");
					propertySection.append("        <Cell N='Verify' V='0'/>");
					propertySection.append("        <Cell N='DataLinked' V='0'/>");
					propertySection.append("        <Cell N='LangID' V='ru-Ru'/>");
					propertySection.append("        <Cell N='Calendar' V='0'/>");
				}
				propertySection.append("    </Row>");
			}
		}
		propertySection.append("</Section>");
		return propertySection.toString();
	}

	/**
	 * Only apostrophes are replaced. A null argument throws NullPointerException.
	 */
	public static String replaceApostropheWithEntity(final String textWithApostrophe) {
		return textWithApostrophe.replace("'", "&apos;");
	}

	private String getShapeRelationshipContent(final BaseGraphic graphic) {

		// A ContainerID of 0 means no container. Output is produced only once the container's
		// shape ID has been recorded in the relationship table.
		if (graphic == null || graphic.ContainerID == 0 ||
		    !_relationshipHashTable.contains(graphic.ContainerID)) {
			return "";
		}

		int shapeId = _relationshipHashTable.get(graphic.ContainerID, -1);
		if (shapeId == -1) {
			return "";
		}

		SchemeObject obj = _scheme.getObjectSilent(graphic.ContainerID);
		// Only objects of type 232 are treated as containers.
		if (obj == null || obj.BG == null || obj.BG.shapeType() != 232) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		// List containers use DEPENDSON code 5, and other containers use code 4.
		if (((Container) obj.BG).AsList) {
			result.append(String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(5,Sheet.%d!SheetRef()))\"/>",
					shapeId));
		}
		else {
			result.append(  String.format("<Cell V=\"0\" N=\"Relationships\" F=\"SUM(DEPENDSON(4,Sheet.%d!SheetRef()))\"/>",
					shapeId));
		}
		result.append("<Cell V=\"1\" N=\"ObjType\"/>");
		return result.toString();
	}

	private String getContainerHeadingContent(final byte headingEdge) {
		StringBuilder result = new StringBuilder();
		result.append("<Section N=\"User\">");
		{
			result.append(" <Row N=\"msvStructureType\">");
			{
				result.append("     <Cell V=\"Heading\" N=\"Value\" U=\"STR\"/>");
				result.append("     <Cell V=\"\" N=\"Prompt\"/>");
			}
			result.append(" </Row>");
			result.append(" <Row N=\"msvSDContainerHeadingEdge\">");
			{
				// Values other than 0, 2 and 3 give Left.
				switch (headingEdge) {
					case 2 :
						result.append("     <Cell V=\"Bottom\" N=\"Value\" U=\"STR\"/>");
						break;
					case 0 :
						result.append("     <Cell V=\"Right\" N=\"Value\" U=\"STR\"/>");
						break;
					case 3 :
						result.append("     <Cell V=\"Top\" N=\"Value\" U=\"STR\"/>");
						break;
					default :
						result.append("     <Cell V=\"Left\" N=\"Value\" U=\"STR\"/>");
						break;
				}
				result.append("     <Cell V=\"\" N=\"Prompt\"/>");
			}
			result.append(" </Row>");
		}
		result.append("</Section> ");
		return result.toString();
	}

	private String getArrowsContent(final Polyline polyline) {
		StringBuilder result = new StringBuilder();

		if (!_scheme.drawArrows) {
			return "";
		}

		double xLineWidth = 0;

		// A width of -1 means the width is inherited from a layer. Which layer supplies it depends
		// on whether a master part, a page master definition or a plain shape is being written.
		if (polyline.lWidth == -1) {
			if (_useMasterPart && _primBlock != null) {
				SchemeObject xObj = _scheme.layerById(_primBlock.LayerID);
				if (xObj == null) {
					xObj = _scheme.layerById(_curInsert.LayerID);
				}
				xLineWidth = ((PhxLayer) xObj.BG).lWidth;
			}
			else if (_usePageMasterDefMode && _curInsert != null) {
				xLineWidth = ((PhxLayer) _scheme.layerById(_curInsert.LayerID).BG).lWidth;
			}
			else {
				xLineWidth = ((PhxLayer) _scheme.layerById(polyline.LayerID).BG).lWidth;
			}
		}
		else {
			xLineWidth = polyline.lWidth;
		}

		if (polyline.StartVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrow\"/>",
					convertArrowTypeToVisioType(polyline.StartVisArrowType)));
			result.append(String.format("<Cell V=\"%d\" N=\"BeginArrowSize\"/>",
					convertArrowSizeToVisioSize(polyline.StartVisArrowType,
							polyline.StartVisArrowSize - 2*xLineWidth)
					));
		}
		if (polyline.EndVisArrowType != 0) {
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrow\"/>",
					convertArrowTypeToVisioType(polyline.EndVisArrowType)));
			result.append(String.format("<Cell V=\"%d\" N=\"EndArrowSize\"/>",
					convertArrowSizeToVisioSize(polyline.EndVisArrowType,
							polyline.EndVisArrowSize - 2*xLineWidth)));
		}
		return result.toString();
	}
}
