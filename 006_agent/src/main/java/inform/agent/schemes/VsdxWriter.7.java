package inform.agent.schemes;

import inform.adt.Strings;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.web.utils.ImageInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;
import net.sf.image4j.codec.ico.ICOImage;

public class VsdxWriter {
    //<editor-fold desc="Members">
    private static class VSDXItem {
        public VSDXItem() {}

        public String _name = null;
        public byte[] _bytes = null;
    }

    private final SchemeEngine _engine;
    private double _pageWidth = 8.26771653543307;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 6;
    private boolean _relationshipTestMode = false;
    PhxGraphicInsert _curInsert = null;
    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _beginXYEndXYDef = "";
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    /**
     * This maps a contained shape's ID to the Visio shape number it will be written with.
     */
    private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();
    private final List<VSDXItem> _mediaList = new ArrayList<VSDXItem>();
    //</editor-fold>

    //<editor-fold desc="Private methods">
    private void writeImage(Image shape, int parentId, double parentWidth, double parentHeight,
            double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        // In relationship test mode nothing is written. Shapes inside a container only record
        // their shape ID against the current _shapeCount.
        if(_relationshipTestMode) {
            if(shape.ContainerID != 0) {
                _relationshipHashTable.put(shape.ID, _shapeCount);
            }
            return;
        }

        if (_useMasterPart) {
            return;
        }

        if (_curInsert != null && _usePageMasterDefMode) {
            return;
        }

        boolean isContent = false;
        byte[] content = null;

        if (shape instanceof PhxImage) {
            content = ((PhxImage) shape).Content;
        } else {
            content = shape.Bmp;
        }

        isContent = (content != null) && (content.length > 0);

        // A missing or empty image is written as a plain rectangle instead.
        if (!isContent) {
            writeRectangle(shape, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff);
            return;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ImageInfo ii = new ImageInfo();
        ii.setInput(in);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        String ext = ".BMP";
        String compressionTypeStr = "";

        if (!ii.check()) {
            boolean isIco = false;

            // ICO header: reserved word 0, type word 1
            int idReserved = getShortLittleEndian(content, 0);
            int idType = getShortLittleEndian(content, 2);

            if (idReserved == 0 && idType == 1) {
                ByteArrayInputStream bis = new ByteArrayInputStream(content);
                List<ICOImage> images = ICODecoder.readExt(bis);

                // Only the first icon in the file is used; an icon with no images falls through to
                // the bitmap path.
                if (!images.isEmpty()) {
                    ICOImage img = images.get(0);

                    if (!img.isPngCompressed()) {
                        img.setPngCompressed(true);
                    }

                    ImageIO.write(img.getImage(), "png", out);
                    isIco = true;
                    ext = ".PNG";
                    compressionTypeStr = " CompressionType=\"PNG\"";
                }
            }

            // If the data is neither a recognised image nor a decodable icon, it is re-encoded
            // through the shape and keeps the ".BMP" extension with no CompressionType.
            if (!isIco) {
                shape.saveBitmapToStream(out);
            }
        } else {
            out.write(content);
            ext = "." + ii.getFormatName();

            // Format code 3 is written without a CompressionType attribute; every other recognised
            // format names itself.
            if (ii.getFormat() != 3) {
                compressionTypeStr = String.format(" CompressionType=\"%s\"", ii.getFormatName());
            }
        }

        double xAngle;
        int xLayerIndex = getLayerIndex(shape);
        VSDXItem xFileStream = addVsdxItem(_mediaList, "image", ext);
        xFileStream._bytes = out.toByteArray();

        // The item is already in the media list here, so the first image gets relationship index
        // 100001, the second 100002, and so on.
        int xRelIndex = 100000 + _mediaList.size();
        _visioPagesRelsPage1XmlRelsPart.append(String.format(
                getRelationshipMediaTemplate(), xRelIndex, xFileStream._name));
        // Degrees become radians with the sign reversed. For example, a normalised 90 gives about
        // -1.5708.
        xAngle = shape.TransProps == null ? 0.0 : -_engine.NormAngle(shape.TransProps.Angle) * Math.PI / 180.0;

        double xCenterX = shape.TransProps == null ? 0.0 : shape.TransProps.CenterX;
        double xCenterY = shape.TransProps == null ? 0.0 : shape.TransProps.CenterY;
        double xScaleX = shape.TransProps == null ? 1.0 : shape.TransProps.ScaleX;
        double xScaleY= shape.TransProps == null ? 1.0 : shape.TransProps.ScaleY;
        double xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
        double xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
        double xWidth = Math.abs(mmToInch(shape.SideX)) * parentWidthCoeff * Math.abs(xScaleX);
        double xHeight = Math.abs(mmToInch(shape.SideY)) * parentHeightCoeff * Math.abs(xScaleY);
        double xLocPinX = (xWidth / 2) - xLocPinXOffset;
        // The centre offset is added on y but subtracted on x because the y axis is flipped. For
        // example, a 2 in height with a 0.5 in offset gives LocPinY 1.5.
        double xLocPinY = (xHeight / 2) + xLocPinYOffset;
        double xPinX = mmToInch(shape.OrgX) * parentWidthCoeff + parentWidth / 2;
        double xPinY = mmToInch(-shape.OrgY) * parentHeightCoeff + parentHeight / 2;

        String xCustomTagsContent = getGluePointsContent(shape, xPinX, xPinY, xLocPinX, xLocPinY)
                + getShapeRelationshipContent(shape);
        StringBuilder xCurrentPart;

        if (_useMasterPart) {
            xCurrentPart = _visioMastersMasterPart;
            xLayerIndex = 0;
        } else {
            xCurrentPart = _visioPagesPage1Part;
        }

        String xPinXFStr = "";
        String xPinYFStr = "";
        String xWidthFStr = "";
        String xHeightFStr = "";
        String xLocPinXFStr = " F=\"Width*0.5\"";
        String xLocPinYFStr = " F=\"Height*0.5\"";

        // A relative LocPin formula is written only for an off-centre pivot and a non-degenerate
        // width. This avoids dividing by a near-zero width; otherwise the default Width*0.5 stays.
        if ((Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance) && (xWidth > 1e-5)) {
            xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
        }

        if ((Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance) && (xHeight > 1e-5)) {
            xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
        }

        // Cells are tied to the parent sheet only inside a container. Each axis is skipped when
        // the parent size is near zero, leaving a plain value.
        if (parentId != 0) {
            if (parentWidth > 1e-5) {
                xPinXFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                xWidthFStr = String.format(" F=\"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
            }

            if (parentHeight > 1e-5) {
                xPinYFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                xHeightFStr = String.format(" F=\"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
            }
        }

        // This must run after the parent-relative formulas so that the connection-point definition
        // replaces them. It also appends the begin/end cells to the custom tags.
        if (getConnPointDef(shape, -1)) {
            xPinXFStr = _pinXStrDef;
            xPinYFStr = _pinYStrDef;
            xCustomTagsContent = xCustomTagsContent + _beginXYEndXYDef;
        }

        String transparent = "";

        if (shape.Transparent != 0) {
            // Transparency 0..255 is scaled to 0..1, so 128 becomes about 0.502.
            final String transpVal = getTrueFloatValStr(((double) shape.Transparent) / 255.0);
            transparent = String.format("   <Cell V=\"%s\" N=\"Transparency\"/>", transpVal);
        }

        xCurrentPart.append((String.format(getVisioPagesPageImageTemplate(), _shapeCount,
                getTrueFloatValStr(xPinX), xPinXFStr, getTrueFloatValStr(xPinY), xPinYFStr,
                getTrueFloatValStr(xWidth), xWidthFStr, getTrueFloatValStr(xHeight), xHeightFStr,
                getTrueFloatValStr(xLocPinX), xLocPinXFStr, getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                getTrueFloatValStr(xWidth), getTrueFloatValStr(xHeight), getTrueFloatValStr(xAngle),
                xLayerIndex, xCustomTagsContent, transparent, compressionTypeStr, xRelIndex)
        ));
    }

    private void writeRectangle(Rectangle rectangle, int parentId, double parentWidth, double parentHeight,
            double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if(_relationshipTestMode) {
            if(rectangle.ContainerID != 0) {
                _relationshipHashTable.put(rectangle.ID, _shapeCount);
            }
            return;
        }

        double[] points = rectangle.getRectPoints();
        double angle = rectangle.TransProps == null ? 0.0 : rectangle.TransProps.Angle;

        // the rotation is passed to writeAsPolygon separately, so it is left out of the transform
        if (angle != 0) {
            rectangle.TransProps.Angle = 0.0;
        }

        double[] xTransform = SchemeEngine.GenTransform(rectangle);
        double[] pts = SchemeEngine.MulPointsTM(xTransform, points);

        // Odd indexes hold the y of each (x, y) pair. Negating them flips the scheme's y axis into
        // the page's upward y axis, matching the -OrgY used for image pins.
        for (int i = 1; i < pts.length; i += 2) {
            pts[i] = -pts[i];
        }

        writeAsPolygon(rectangle, pts, null, parentId, parentWidth, parentHeight,
                parentWidthCoeff, parentHeightCoeff, angle);

        // This restores the angle cleared above, so the rectangle's own TransProps are left as
        // they were found.
        if (angle != 0) {
            rectangle.TransProps.Angle = angle;
        }
    }

    private void writeGuide(Guide shape, int parentId, double parentWidth, double parentHeight,
            double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        if (_relationshipTestMode) {
            return;
        }

        if (_useMasterPart) {
            return;
        }

        if (_curInsert != null && _usePageMasterDefMode) {
            return;
        }

        // Direct 1 turns the guide a quarter turn; any other value keeps it at 0 radians.
        double angle = shape.Direct == 1 ? Math.PI / 2.0 : 0.0;
        String strWidth = "" + _pageWidth;
        String strHalfWidth = "" + (_pageWidth / 2.0);
        int xLayerIndex = getLayerIndex(shape);
        ShapeStyle xShapeStyle = new ShapeStyle();
        StringBuilder xCurrentPart = _visioPagesPage1Part;
        fillShapeStyle(shape, xShapeStyle, parentId, parentWidth, parentHeight, parentWidthCoeff, parentHeightCoeff, angle, null);

        xCurrentPart.append((String.format(getShapePageGuideTemplate(), _shapeCount, xShapeStyle.pinX, xShapeStyle.pinY,
                strWidth, strHalfWidth, angle, xLayerIndex, xShapeStyle.pColor, xShapeStyle.lineWeight,
                xShapeStyle.linePattern, "0", xShapeStyle.transparentBorder, strWidth)
        ));
    }

    private String getMastersXmlContent(PhxGraphicInsert shape, int relIdx) throws Exception {
        // Both IDs are random, so the master XML differs on every call.
        String xBaseId = UUID.randomUUID().toString();
        String xUniqueId = UUID.randomUUID().toString();
        // The name falls back from a non-empty caption to SourceName, then to a numbered default.
        String xName = shape.StringProps != null && shape.StringProps.Caption != null && !shape.StringProps.Caption.isEmpty()
                ? shape.StringProps.Caption : shape.SourceName;

        if (Strings.isVoid(xName)) {
            xName = "Примитив" + relIdx;
        }

        xName = correctText(xName);
        // NameU is always "Element" plus the index, whatever xName became.
        String xNameU = "Element" + relIdx;

        return String.format(getMasterTemplate(), xBaseId, xUniqueId, xName, xNameU, relIdx, relIdx);
    }
    //</editor-fold>
}
