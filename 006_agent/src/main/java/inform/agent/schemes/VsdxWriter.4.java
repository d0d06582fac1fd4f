package inform.agent.schemes;
import inform.adt.collections.DoubleIntegerMap;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

public class VsdxWriter {
    private boolean _isHidden = false;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 6;
    private int _pageMasterDefID = 0;
    private boolean _relationshipTestMode = false;
    PhxGraphicInsert _curInsert = null;
    private String _beginXYEndXYDef = "";
    private boolean _isDynamicLine = false;
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();
    /**
     * Keys are doubles; -1000.0 is the entry read for the dynamic connector master.
     */
    private HashMap<Double, MasterHashEntry> _hashTable = new HashMap<>();
    private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

    private static class MasterHashEntry {
        public int _masterId;
        public int _masterIdStart;
        public boolean _used;
        public int _relIndex;
        public String _targetName;

        public MasterHashEntry(int masterId, int masterIdStart, int relIndex, String targetName) {
            this._masterId = masterId;
            this._masterIdStart = masterIdStart;
            // Every entry starts unused.
            this._used = false;
            this._relIndex = relIndex;
            this._targetName = targetName;
        }
    }

    private String getGluePointsContent(BaseGraphic shape, double pinX, double pinY, double locPinX, double locPinY) throws Exception {
        StringBuilder result = new StringBuilder();
        // Shapes nested in a GraphicBlock that is not a PhxLayer get no Connection section.
        if (shape.ParentGB != null && shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer)) {
            return result.toString();
        } else if (shape.GluePoints == null && shape.DynamicGluePoint == null) {
            return result.toString();
        } else {
            int count = shape.GluePoints == null ? 0 : shape.GluePoints.size();
            if (count == 0 && shape.DynamicGluePoint == null) {
                return result.toString();
            } else {
                // Glue points are transformed without rotation; the angle is restored afterwards
                double angle = shape.TransProps == null ? 0.0 : shape.TransProps.Angle;
                if (angle != 0.0) {
                    shape.TransProps.Angle = 0.0;
                }

                // The transform must be built after the angle is zeroed, or glue points would be
                // rotated.
                AffineTransform xMatrix = SchemeEngine.GenTransform(shape);
                BaseGraphic.GluePoint xGP = null;
                double[] gpss = new double[2];
                double x = 0.0;
                double y = 0.0;
                result.append("<Section N=\"Connection\">");

                // The loop runs count+1 times. Indexes below count are list glue points, and index
                // count is reserved for DynamicGluePoint, so row numbers follow list positions.
                for (int i = 0; i <= count; ++i) {
                    xGP = null;
                    if (i < count && shape.GluePoints != null) {
                        xGP = shape.GluePoints.get(i);
                    } else if (i == count && shape.DynamicGluePoint != null) {
                        xGP = shape.DynamicGluePoint;
                    }

                    if (xGP != null) {
                        gpss[0] = xGP.ptX;
                        gpss[1] = xGP.ptY;
                        double[] gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);
                        x = mmToInch(gpts[0]) + locPinX - pinX;
                        // The Y value is negated so it matches the flipped Y axis used for shape
                        // geometry. Both coordinates are made relative to the pin.
                        y = -mmToInch(gpts[1]) + locPinY - pinY;
                        String xXFStr = "";
                        String xYFStr = "";
                        // Formulas are emitted only when both LocPin values are positive, so the
                        // divisor 2*LocPin is never zero. For example, locPinX 0.5 and x 0.25 give
                        // F="Width*0.25". Dynamic lines get plain values only.
                        if (locPinX > BaseGraphic.FloatTolerance && locPinY > BaseGraphic.FloatTolerance && !this._isDynamicLine) {
                            xXFStr = String.format(" F=\"Width*%s\"", this.getTrueFloatValStr(x / (locPinX + locPinX)));
                            xYFStr = String.format(" F=\"Height*%s\"", this.getTrueFloatValStr(y / (locPinY + locPinY)));
                        }

                        result.append(String.format(this.getGPTemplate(), i, this.getTrueFloatValStr(x), xXFStr, this.getTrueFloatValStr(y), xYFStr));
                    }
                }

                // This restores the angle zeroed above, because the shape object itself was
                // modified.
                if (angle != 0.0) {
                    shape.TransProps.Angle = angle;
                }

                result.append("</Section>");
                return result.toString();
            }
        }
    }

    /**
     * Writes one Shape element. In page-master-definition mode only the header and gradient go to
     * _pageMasterDef. Otherwise arrows, glue points, relationships and geometry go to the master
     * or page part. pts holds interleaved x,y pairs in mm, and counts splits them into geometry
     * sections.
     */
    private void writeAsPolygon(BaseShape shape, double[] pts, int[] counts, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff, double orgAngle) throws Exception {
        int xLayerIndex = this.getLayerIndex(shape);
        ShapeStyle xShapeStyle = new ShapeStyle();
        this.fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, orgAngle, pts);
        boolean xIsLine = false;
        if (shape instanceof Polyline && !(shape instanceof Region) && !(shape instanceof Polygon)) {
            xIsLine = true;
        }

        int pCount;
        // This mode needs a current insert. It writes no geometry, glue points, arrows or
        // relationships, and it leaves _isDynamicLine unchanged.
        if (this._curInsert != null && this._usePageMasterDefMode) {
            this._pageMasterDef.append(String.format(this.getShapeMasterShapeBaseTemplate(), this._shapeCount, this._pageMasterDefID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                if (xIsLine) {
                    this._pageMasterDef.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                } else {
                    this._pageMasterDef.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
            }

            this._pageMasterDef.append("</Shape>");
        } else {
            String xCustomTagsContent = "";
            if (xIsLine) {
                xCustomTagsContent = this.getArrowsContent((Polyline) shape);
            }

            xCustomTagsContent = xCustomTagsContent + this._beginXYEndXYDef + this.getGluePointsContent(shape, xShapeStyle.pinXN, xShapeStyle.pinYN, xShapeStyle.locPinXN, xShapeStyle.locPinYN);
            StringBuilder xCurrentPart = null;
            if (this._useMasterPart) {
                xCurrentPart = this._visioMastersMasterPart;
                // Shapes written to the master part always use layer index 0.
                xLayerIndex = 0;
            } else {
                xCurrentPart = this._visioPagesPage1Part;
            }

            if (this._isDynamicLine) {
                // The dynamic connector master is stored under key -1000.0 and must be registered
                // before a dynamic line is written.
                MasterHashEntry xMasterHashEntry = this._hashTable.get(-1000.0);
                int xMasterID = xMasterHashEntry._masterId;
                xCurrentPart.append(String.format(this.getShapePageShapeDynamicLineTemplate(), this._shapeCount, xMasterID, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern));
            } else {
                xCurrentPart.append(String.format(this.getShapePageShapeBaseTemplate(), this._shapeCount, xShapeStyle.pinX, xShapeStyle.pinXFStr, xShapeStyle.pinY, xShapeStyle.pinYFStr, xShapeStyle.width, xShapeStyle.widthFStr, xShapeStyle.height, xShapeStyle.heightFStr, xShapeStyle.locPinX, xShapeStyle.locPinXFStr, xShapeStyle.locPinY, xShapeStyle.locPinYFStr, xShapeStyle.angle, xLayerIndex, xShapeStyle.color, xShapeStyle.bkColor, xShapeStyle.pColor, xShapeStyle.lineWeight, xShapeStyle.linePattern, xShapeStyle.lineCap, xShapeStyle.fillPattern, xShapeStyle.transparent, xShapeStyle.transparentBorder));
            }

            if (xShapeStyle.fillGradientEnabled.equalsIgnoreCase("1")) {
                if (xIsLine) {
                    xCurrentPart.append(String.format(this.getShapeLineGradientPartTemplate(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                } else {
                    xCurrentPart.append(String.format(this.getShapeFillGradientPartTempalte(), xShapeStyle.fillGradientDir, xShapeStyle.fillGradientAngle, xShapeStyle.colorRowIX0, xShapeStyle.colorRowIX1, xShapeStyle.stopPositionIX1, xShapeStyle.colorRowIX2));
                }
            }

            // Relationship content is written only for page shapes, never for master shapes.
            if (!this._useMasterPart) {
                xCurrentPart.append(this.getShapeRelationshipContent(shape));
            }

            xCurrentPart.append(xCustomTagsContent);
            // A trailing odd value in pts is ignored. With fewer than 2 points the shape is closed
            // without any Geometry section.
            pCount = pts != null ? pts.length / 2 : 0;
            if (pCount < 2) {
                xCurrentPart.append("</Shape>");
                this._isDynamicLine = false;
            } else {
                double xWidth = xShapeStyle.widthN;
                double xHeight = xShapeStyle.heightN;
                // When counts is null, all points form a single section.
                int sectCount = counts != null ? counts.length : 1;
                int vCount = pCount;
                int counter = 0;
                double x = 0.0;
                double y = 0.0;
                double mx = 0.0;
                double my = 0.0;
                // rowIndex is not reset per section, so Bezier row indexes keep counting across
                // sections. Straight-line rows restart at 1 in each section.
                int rowIndex = 1;

                for (int i = 0; i < sectCount; ++i) {
                    if (sectCount <= 1) {
                        vCount = pCount;
                    } else {
                        // With several sections, each one takes counts[i] points but is cut to the
                        // points that remain. For example, pCount 10, counter 8 and counts[i] 4
                        // give vCount 2.
                        vCount = counter + counts[i] <= pCount ? counts[i] : pCount - counter;
                    }

                    // One Geometry section is opened per section, even if that section ends up
                    // with no rows.
                    xCurrentPart.append(String.format(this.getShapePageShapeGeometryHeaderTemplate(), i, xShapeStyle.noFill, this._isHidden ? 1 : 0));
                    if (!(shape instanceof Region) && !(shape instanceof Spline)) {
                        // The loop runs to vCount inclusive. The pass at j == vCount writes the
                        // section's first point again, using mx and my saved when j was 0.
                        for (int j = 0; j <= vCount; ++j) {
                            // The extra closing vertex is written only for filled shapes
                            if (j != vCount || !xShapeStyle.noFill.equalsIgnoreCase("1")) {
                                int idx = 2 * (counter + j);
                                if (j == vCount) {
                                    x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(mx) * parentWidthCoeff + parentWidth / 2.0;
                                    y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(my) * parentHeightCoeff + parentHeight / 2.0;
                                } else {
                                    // The point is converted to inches, scaled by the parent
                                    // coefficients, then shifted into the shape's local frame
                                    // using the pin, LocPin offsets and half the parent size.
                                    x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[idx]) * parentWidthCoeff + parentWidth / 2.0;
                                    y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[idx + 1]) * parentHeightCoeff + parentHeight / 2.0;
                                }

                                if (j == 0) {
                                    mx = pts[2 * counter];
                                    my = pts[2 * counter + 1];
                                    // Dynamic lines use absolute MoveTo and LineTo rows. Other
                                    // shapes use relative rows.
                                    if (!this._isDynamicLine) {
                                        xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", j + 1));
                                    } else {
                                        xCurrentPart.append(String.format("<Row T=\"MoveTo\" IX=\"%d\">", j + 1));
                                    }
                                } else if (!this._isDynamicLine) {
                                    xCurrentPart.append(String.format("<Row T=\"RelLineTo\" IX=\"%d\">", j + 1));
                                } else {
                                    xCurrentPart.append(String.format("<Row T=\"LineTo\" IX=\"%d\">", j + 1));
                                }

                                // Relative rows hold fractions of the shape's size, so an x of 0.5
                                // inch in a 2-inch-wide shape is written as 0.25. Near-zero sizes
                                // skip the division and leave plain inches. Dynamic lines always
                                // keep plain inches.
                                if (xWidth > 1.0E-5 && !this._isDynamicLine) {
                                    x /= xWidth;
                                }

                                if (xHeight > 1.0E-5 && !this._isDynamicLine) {
                                    y /= xHeight;
                                }

                                xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                            }
                        }
                    } else if (vCount > 0 && (vCount - 4) % 3 == 0) {
                        // Cubic Bezier segments: start point followed by groups of three points
                        int ns = (vCount - 1) / 3;

                        // Only a vCount of the form 3n+1 with n of at least 1 (4, 7, 10, and so
                        // on) reaches this branch. For example, vCount 7 gives 2 segments. A
                        // Region or Spline with any other count gets an empty Geometry section.
                        for (int k = 0; k < ns; ++k) {
                            // Segment k starts at point 3k, so consecutive segments share an
                            // endpoint. i1 and i2 are the control points and i3 is the end point.
                            // Each index is the x offset of its point in the interleaved array.
                            int i0 = 2 * (counter + k * 3);
                            int i1 = i0 + 2;
                            int i2 = i0 + 4;
                            int i3 = i0 + 6;
                            double A;
                            double B;
                            if (k == 0) {
                                x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i0]) * parentWidthCoeff + parentWidth / 2.0;
                                y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i0 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                                xCurrentPart.append(String.format("<Row T=\"RelMoveTo\" IX=\"%d\">", rowIndex));
                                // Unlike the straight-line branch, Bezier values are normalised
                                // even for dynamic lines.
                                if (xWidth > 1.0E-5) {
                                    x /= xWidth;
                                }

                                if (xHeight > 1.0E-5) {
                                    y /= xHeight;
                                }

                                xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append("</Row>");
                                ++rowIndex;
                            }

                            A = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i1]) * parentWidthCoeff + parentWidth / 2.0;
                            B = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i1 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                A /= xWidth;
                            }

                            if (xHeight > 1.0E-5) {
                                B /= xHeight;
                            }

                            double C = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i2]) * parentWidthCoeff + parentWidth / 2.0;
                            double D1 = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i2 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                C /= xWidth;
                            }

                            if (xHeight > 1.0E-5) {
                                D1 /= xHeight;
                            }

                            x = -xShapeStyle.pinXN + xWidth / 2.0 - xShapeStyle.locPinXOffsetN + mmToInch(pts[i3]) * parentWidthCoeff + parentWidth / 2.0;
                            y = -xShapeStyle.pinYN + xHeight / 2.0 + xShapeStyle.locPinYOffsetN + mmToInch(pts[i3 + 1]) * parentHeightCoeff + parentHeight / 2.0;
                            if (xWidth > 1.0E-5) {
                                x /= xWidth;
                            }

                            if (xHeight > 1.0E-5) {
                                y /= xHeight;
                            }

                            // X and Y come from the end point (i3), A and B from i1, and C and D
                            // from i2.
                            xCurrentPart.append(String.format("<Row T=\"RelCubBezTo\" IX=\"%d\">", rowIndex));
                            xCurrentPart.append(String.format("<Cell N=\"X\" V=\"%s\"/>", this.getTrueFloatValStr(x))).append(String.format("<Cell N=\"Y\" V=\"%s\"/>", this.getTrueFloatValStr(y))).append(String.format("<Cell N=\"A\" V=\"%s\"/>", this.getTrueFloatValStr(A))).append(String.format("<Cell N=\"B\" V=\"%s\"/>", this.getTrueFloatValStr(B))).append(String.format("<Cell N=\"C\" V=\"%s\"/>", this.getTrueFloatValStr(C))).append(String.format("<Cell N=\"D\" V=\"%s\"/>", this.getTrueFloatValStr(D1))).append("</Row>");
                            ++rowIndex;
                        }
                    }

                    xCurrentPart.append("</Section>");
                    // Advancing counter makes the next section start right after this one's
                    // points.
                    counter += vCount;
                }

                xCurrentPart.append("</Shape>");
                // The flag is cleared after each shape, so it affects only one shape.
                this._isDynamicLine = false;
            }

        }
    }

    /**
     * Placeholder order must match the arguments used for dynamic lines. LineCap is formatted with
     * %d, so the value passed must be an integer. The Shape element is left open for the caller to
     * finish.
     */
    private String getShapePageShapeDynamicLineTemplate() throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Shape ID=\"%d\" NameU=\"Dynamic connector\" Name=\"Динамическая соединительная линия\" Type=\"Shape\" Master=\"%d\">").append("   <Cell N=\"PinX\" V=\"%s\"%s/>").append("   <Cell N=\"PinY\" V=\"%s\"%s/>").append("   <Cell N=\"Width\" V=\"%s\"%s/>").append("   <Cell N=\"Height\" V=\"%s\"%s/>").append("   <Cell N=\"LocPinX\" V=\"%s\"%s/>").append("   <Cell N=\"LocPinY\" V=\"%s\"%s/>").append("   <Cell N=\"LayerMember\" V=\"%d\"/>").append("   <Cell N=\"FillForegnd\" V=\"%s\"/>").append("   <Cell N=\"FillBkgnd\" V=\"%s\"/>").append("   <Cell N=\"LineColor\" V=\"%s\"/>").append("   <Cell N=\"LineWeight\" V=\"%s\" U=\"MM\"/>").append("   <Cell N=\"LinePattern\" V=\"%s\"/>").append("   <Cell N=\"LineCap\" V=\"%d\"/>").append("   <Cell N=\"FillPattern\" V=\"%s\"/>");
        return template.toString();
    }

    /**
     * In relationship test mode nothing is written. The method only records the polygon ID against
     * the current shape number when ContainerID is non-zero.
     */
    private void writePolygon(Polygon polygon, int parentId, double parentWidth, double parentHeight, double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (!this._relationshipTestMode) {
            double[] points = polygon.Points;
            double angle = polygon.TransProps == null ? 0.0 : polygon.TransProps.Angle;
            if (angle != 0.0) {
                polygon.TransProps.Angle = 0.0;
            }

            // The angle is zeroed before this transform, so the points carry no rotation. The
            // rotation reaches writeAsPolygon as orgAngle instead.
            double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(polygon), points);

            // Invert the Y coordinates
            for (int i = 1; i < pts.length; i += 2) {
                pts[i] = -pts[i];
            }

            // pts now holds transformed points with Y flipped at the odd indexes.
            this.writeAsPolygon(polygon, pts, polygon.Counts, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle);
            if (angle != 0.0) {
                polygon.TransProps.Angle = angle;
            }

        } else {
            if (polygon.ContainerID != 0.0) {
                this._relationshipHashTable.put(polygon.ID, this._shapeCount);
            }

        }
    }

}
