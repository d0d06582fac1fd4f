package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;

public class VsdxWriter {
    private boolean _isHidden = false;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 6;
    private int _pageMasterDefID = 0;
    private boolean _relationshipTestMode = false;
    PhxGraphicInsert _curInsert = null;
    private String _beginXYEndXYDef = "";
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();
    private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();


    private void writeRegion(Region region, int parentId, double parentWidth, double parentHeight,
                             double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        // In relationship test mode nothing is written. Only shapes inside a container are
        // recorded, mapping their ID to the current _shapeCount.
        if (_relationshipTestMode) {
            if (region.ContainerID != 0)
                _relationshipHashTable.put(region.ID, _shapeCount);
            return;
        }
        // Regions with fewer than two coordinates are skipped
        if ((region.Points != null) && (region.Points.length > 2)) {
            // The rotation is cleared on the shape itself so that GenTransform builds the matrix
            // without it. The angle is then passed to writeAsPolygon on its own, and the original
            // value is put back once the polygon is written.
            double angle = (region.TransProps == null) ? 0 : region.TransProps.Angle;
            if (angle != 0)
                region.TransProps.Angle = 0;

            double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(region), region.Points);
            // Points are interleaved x,y pairs, so the odd indexes are the Y values. Negating them
            // flips the vertical axis before the polygon is written.
            for (int i = 1; i < pts.length; i += 2)
                pts[i] = -pts[i];

            writeAsPolygon(region, pts, region.Counts, parentId, parentWidth, parentHeight,
                    parentWidthCoeff, parentHeightCoeff, angle);

            if (angle != 0)
                region.TransProps.Angle = angle;
        }
    }

    private void writeSpline(Spline spline, int parentId, double parentWidth, double parentHeight,
                             double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (spline.ContainerID != 0)
                _relationshipHashTable.put(spline.ID, _shapeCount);
            return;
        }

        double angle = (spline.TransProps == null) ? 0 : spline.TransProps.Angle;
        if (angle != 0)
            spline.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(spline), spline.Points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];
        writeAsPolygon(spline, pts, null, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0)
            spline.TransProps.Angle = angle;
    }

    private void writePolyline(Polyline polyline, int parentId, double parentWidth, double parentHeight,
                               double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (polyline.ContainerID != 0)
                _relationshipHashTable.put(polyline.ID, _shapeCount);
            return;
        }
        double[] points = polyline.Points;
        double angle = (polyline.TransProps == null) ? 0 : polyline.TransProps.Angle;
        if (angle != 0)
            polyline.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polyline), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];
        writeAsPolygon(polyline, pts, null, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0)
            polyline.TransProps.Angle = angle;
    }

    private void writePie(Pie pie, int parentId, double parentWidth, double parentHeight,
                          double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (pie.ContainerID != 0)
                _relationshipHashTable.put(pie.ID, _shapeCount);
            return;
        }
        byte pieType = pie.PieType;
        double sideX = Math.abs(pie.SideX);
        double sideY = Math.abs(pie.SideY);

        // The angles are negated and swapped, start for end, to match the Y flip below. For
        // example, a 0..90 slice is passed as -90..0. Negative sides are made positive first.
        double[] points = SchemeEngine.SidesToPie(sideX, sideY, pie.Slices + 1, pieType, -pie.EndAngle, -pie.StartAngle);
        double angle = (pie.TransProps == null) ? 0 : pie.TransProps.Angle;
        if (angle != 0)
            pie.TransProps.Angle = 0;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(pie), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        writeAsPolygon(pie, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

        if (angle != 0)
            pie.TransProps.Angle = angle;
    }

    /**
     * The native Ellipse row cannot carry scale, skew or an offset centre, so any of these sends
     * the ellipse through the polygon path. Rotation is excluded because it goes into the shape's
     * angle cell. A null TransProps counts as identity and returns false.
     */
    private boolean isNeedWriteEllipseAsPolygon(Ellipse ellipse) {
        double skewX = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.SkewX;
        double skewY = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.SkewY;
        double scaleX = (ellipse.TransProps == null) ? 1 : ellipse.TransProps.ScaleX;
        double scaleY = (ellipse.TransProps == null) ? 1 : ellipse.TransProps.ScaleY;
        double cx = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.CenterX;
        double cy = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.CenterY;
        return (scaleX != 1) || (scaleY != 1) || (skewX != 0) || (skewY != 0) || (cx != 0) || (cy != 0);
    }

    private void writeEllipse(Ellipse ellipse, int parentId, double parentWidth, double parentHeight,
                              double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            if (ellipse.ContainerID != 0)
                _relationshipHashTable.put(ellipse.ID, _shapeCount);
            return;
        }
        double[] points = SchemeEngine.SidesToEllipse(ellipse.SideX, ellipse.SideY, ellipse.Slices);

        double angle = (ellipse.TransProps == null) ? 0 : ellipse.TransProps.Angle;
        if (angle != 0)
            ellipse.TransProps.Angle = 0;

        final double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(ellipse), points);
        for (int i = 1; i < pts.length; i += 2)
            pts[i] = -pts[i];

        // In this branch the transformed pts are used as the outline, and the angle is restored
        // before the early return.
        if (isNeedWriteEllipseAsPolygon(ellipse)) {
            writeAsPolygon(ellipse, pts, null, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);

            if (angle != 0)
                ellipse.TransProps.Angle = angle;
            return;

        }
        int xLayerIndex = getLayerIndex(ellipse);
        ShapeStyle xShapeStyle = new ShapeStyle();

        fillShapeStyle(ellipse, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        // In page master definition mode the shape refers to the master by _pageMasterDefID. It
        // gets no glue points, relationships or geometry header, and returns early after restoring
        // the angle.
        if ((_curInsert != null) && (_usePageMasterDefMode)) {
            _pageMasterDef.append(String.format(getShapeMasterShapeBaseTemplate(), _shapeCount, _pageMasterDefID
                    , xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr
                    , xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr
                    , xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr
                    , xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern
                    , xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            // The gradient part is appended only when the flag string equals "1", ignoring case.
            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1"))
                _pageMasterDef.append(String.format(getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir,
                        xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                        xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));

            _pageMasterDef.append(
                    String.format(getEllipseGeomTemplate(), xShapeStyle.locPinX, xShapeStyle.locPinY, xShapeStyle.width,
                            xShapeStyle.locPinY, xShapeStyle.locPinX, xShapeStyle.height));
            _pageMasterDef.append("</Shape>");

            if (angle != 0)
                ellipse.TransProps.Angle = angle;
            return;
        }

        String xCustomTagsContent = _beginXYEndXYDef +
                getGluePointsContent(ellipse, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);

        StringBuilder xCurrentPart = null;
        // Shapes written into the master part always use layer index 0. They also get no
        // relationship content.
        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = _visioPagesPage1Part;
        }
        xCurrentPart.append(String.format(getShapePageShapeBaseTemplate(), _shapeCount
                , xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr
                , xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr
                , xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr
                , xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight
                , xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent
                , xShapeStyle.transparentBorder));
        if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1"))
            xCurrentPart.append(String.format(getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir,
                    xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1,
                    xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
        if (!_useMasterPart)
            xCurrentPart.append(getShapeRelationshipContent(ellipse));
        xCurrentPart.append(xCustomTagsContent);

        // The arguments fill the geometry section index (always 0), the no-fill flag, and 1 or 0
        // for hidden.
        xCurrentPart.append(String.format(getShapePageShapeGeometryHeaderTemplate(), 0
                , xShapeStyle.noFill, _isHidden ? 1 : 0));

        // The ellipse is centred at half width and height. A is the right end of one axis and C is
        // the top end of the other. For example, width 4 and height 2 give centre (2,1), A (4,1)
        // and C (2,2). The values reuse locPin, which matches this only when locPin is the centre.
        xCurrentPart.append("<Row T=\"Ellipse\" IX=\"1\">")
                .append(String.format("<Cell N=\"X\" V=\"%s\" F=\"Width*0.5\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"Y\" V=\"%s\" F=\"Height*0.5\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"A\" V=\"%s\" F=\"Width*1\" U=\"DL\"/>", xShapeStyle.width))
                .append(String.format("<Cell N=\"B\" V=\"%s\" F=\"Height*0.5\" U=\"DL\"/>", xShapeStyle.locPinY))
                .append(String.format("<Cell N=\"C\" V=\"%s\" F=\"Width*0.5\" U=\"DL\"/>", xShapeStyle.locPinX))
                .append(String.format("<Cell N=\"D\" V=\"%s\" F=\"Height*1\" U=\"DL\"/>", xShapeStyle.height))
                .append("</Row>")
                .append("</Section>").append("</Shape>");

        if (angle != 0)
            ellipse.TransProps.Angle = angle;
    }

    private String getShapeMasterShapeFontTemplate() {
        StringBuilder result = new StringBuilder();

        // The placeholders are ID, MasterShape, PinX and PinY, then Width, Height, LocPinX and
        // LocPinY, each followed by a formula suffix, and finally Size. That is ten arguments in
        // total.
        result.append("<Shape ID=\"%d\" Type=\"Shape\" MasterShape=\"%d\">")
                .append("  <Cell V=\"%s\" N=\"PinX\"/>")
                .append("  <Cell V=\"%s\" N=\"PinY\"/>")
                .append("  <Cell N=\"Width\" V=\"%s\"%s/>")
                .append("  <Cell N=\"Height\" V=\"%s\"%s/>")
                .append("  <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                .append("  <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                .append("  <Section N=\"Character\">")
                .append("    <Row IX=\"0\">")
                .append("      <Cell V=\"%s\" N=\"Size\"/>")
                .append("    </Row>")
                .append("  </Section>")
                .append("</Shape>");
        return result.toString();
    }


    /**
     * Codes 1 and 2 are swapped, 0 and 3 pass through, and any other code maps to 0.
     */
    private static byte getVisioHAlign(byte align) {
        switch (align) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
        }
        return 0;
    }

    /**
     * Codes 1 and 2 are swapped, and any other code maps to 0.
     */
    private static int getVisioVAlign(int align) {
        switch (align) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
        }
        return 0;
    }

    private static String repairFontName(String fontName) {
        // " Cyr" is removed wherever it appears. A name left empty or equal to "txt", in any case,
        // falls back to Arial. A null name throws.
        String result = fontName.trim().replaceAll(" Cyr", "");
        if ((result.length() == 0) || (result.equalsIgnoreCase("txt")))
            result = "Arial";
        return result;
    }

    private static String correctText(String text) {
        // When Strings.isVoid reports the text void, a single space is returned instead of an
        // empty string.
        if (Strings.isVoid(text))
            return " ";

        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // The XML special characters are escaped one character at a time, so an existing
                // "&amp;" becomes "&amp;amp;".
                case '&':
                    tmp.append("&amp;");
                    break;
                case '<':
                    tmp.append("&lt;");
                    break;
                case '>':
                    tmp.append("&gt;");
                    break;
                case '"':
                    tmp.append("&quot;");
                    break;
                // The Unicode line separator U+2028 becomes a plain newline.
                case 0x2028:
                    tmp.append('\n');
                    break;
                default:
                    tmp.append(c);
            }
        }
        return tmp.toString();
    }


}
