package inform.agent.schemes;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VsdxWriter {
    private boolean _useMasterPart = false;
    private int _shapeCount = 6;
    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _widthStrDef = "";
    private String _heightStrDef = "";
    private String _beginXYEndXYDef = "";
    private StringBuilder _connectionsPart = new StringBuilder();
    private boolean _isConnection = false;
    private boolean _isDynamicLine = false;
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private StringBuilder _contentTypeMastersPart = new StringBuilder();
    private StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMastersPart = new StringBuilder();
    private StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    /**
     * Keyed by Double; -1000 is reserved for the dynamic connector.
     */
    private HashMap<Double, MasterHashEntry> _hashTable = new HashMap<>();

    private HashMap<Double, ConnPointHashEntry> _connHashTable = new HashMap<>();
    private final List<VSDXItem> _masterList = new ArrayList<>();

    /**
     * Glue target for one joinId: the sheet id of the shape that registered it and its 1-based
     * connection row.
     */
    private static class ConnPointHashEntry {
        public int _shapeId;

        public int _connectionId;

        public ConnPointHashEntry(int shapeId, int connectionId) {
            _shapeId = shapeId;
            _connectionId = connectionId;
        }
    }

    /**
     * _used records whether the page already references this master.
     */
    private static class MasterHashEntry {
        public int _masterId;
        public int _masterIdStart;

        public boolean _used;

        public int _relIndex;
        public String _targetName;

        public MasterHashEntry(int masterId, int masterIdStart, int relIndex, String targetName) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }
    }

    private static class VSDXItem {
        public VSDXItem() {}

        public String _name = null;
        public byte[] _bytes = null;
    }

    /**
     * Builds the dynamic connector master at most once per writer, cached under -1000, and adds
     * its page relationship at most once.
     */
    private void prepareDynamicLineMaster() throws Exception {
        StringBuilder xRelationshipMasterTemplate = new StringBuilder();
        xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"").append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"").append(" Target=\"%s\"/>");

        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();
        xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\"").append(" PartName=\"/visio/masters/masters.xml\"/>");

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();
        xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId3\"").append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"").append(" Target=\"masters/masters.xml\"/>");

        int xRelIndex;
        VSDXItem xFileStream;
        // The dynamic connector master is kept under the reserved key -1000
        MasterHashEntry xMasterHashEntry = _hashTable.get(-1000.0);

        if (xMasterHashEntry == null) {
            // The masters.xml content type and the document relationship rId3 are written only
            // together with the first master.
            if (_masterList.isEmpty()) {
                _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
                _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
            }
            xFileStream = addVsdxItem(_masterList, "master", ".xml");
            // _visioMastersMasterTemplate must hold exactly one %s, which receives the master
            // body.
            xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(), getVisioMastersDynamicLineMasterTemplate()).getBytes("UTF-8");
            _contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));
            // The relationship index is the list size after adding, so it is 1-based: the first
            // master gets rId1.
            xRelIndex = 0 + _masterList.size();
            _visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));
            _visioMastersMastersPart.append(getDynamicLineMastersXmlContent(xRelIndex));
            xMasterHashEntry = new MasterHashEntry(_masterList.size(), 0, xRelIndex, xFileStream._name);
            _hashTable.put(-1000.0, xMasterHashEntry);
        }

        // _used stops the page relationship from being appended twice when several connectors
        // share this master.
        if (!xMasterHashEntry._used) {
            _visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
            xMasterHashEntry._used = true;
        }
    }

    /**
     * Both %d placeholders receive relIdx, so the Master ID always equals its relationship index.
     */
    private String getDynamicLineMastersXmlContent(int relIdx) throws Exception {
        StringBuilder template = new StringBuilder();
        template.append("<Master ID=\"%d\"").append(" NameU=\"Dynamic connector\"").append(" IsCustomNameU=\"1\"").append(" Name=\"Динамическая соединительная линия\"").append(" IsCustomName=\"1\"").append(" Prompt=\"T\"").append(" AlignName=\"2\"").append(" MatchByName=\"1\"").append(" UniqueID=\"{002A9118-0000-0000-8E40-00608CF305B2}\"").append(" BaseID=\"{F7290A45-E3AD-11D2-AE4F-006008C9F5A9}\"").append(" PatternFlags=\"0\"").append(" Hidden=\"0\"").append(" MasterType=\"541\">").append("   <PageSheet TextStyle=\"0\" FillStyle=\"0\" LineStyle=\"0\">").append("       <Cell V=\"2\" N=\"PageWidth\"/>").append("       <Cell V=\"1\" N=\"PageHeight\"/>").append("       <Cell V=\"1\" N=\"PageScale\"/>").append("       <Cell V=\"1\" N=\"DrawingScale\"/>").append("       <Section N=\"Layer\">").append("           <Row IX=\"0\">").append("               <Cell N=\"Name\" V=\"Соединительная линия\"/>").append("               <Cell V=\"255\" N=\"Color\"/>").append("               <Cell V=\"0\" N=\"Status\"/>").append("               <Cell V=\"1\" N=\"Visible\"/>").append("               <Cell V=\"1\" N=\"Print\"/>").append("               <Cell V=\"0\" N=\"Active\"/>").append("               <Cell V=\"0\" N=\"Lock\"/>").append("               <Cell V=\"1\" N=\"Snap\"/>").append("               <Cell V=\"1\" N=\"Glue\"/>").append("               <Cell N=\"NameUniv\" V=\"Connector\"/>").append("               <Cell V=\"0\" N=\"ColorTrans\"/>").append("           </Row>").append("       </Section>").append("   </PageSheet>").append("   <Rel r:id=\"rId%d\"/>").append("</Master>");
        return String.format(template.toString(), relIdx, relIdx);
    }

    private boolean getConnPointDef(BaseGraphic shape, int shapeId) throws Exception {
        // Cleared first so every early return leaves no begin/end cells from a previous shape.
        _beginXYEndXYDef = "";
        // Shapes nested in a GraphicBlock other than a PhxLayer are never glued.
        if (shape.ParentGB != null && shape.ParentGB instanceof GraphicBlock && !(shape.ParentGB instanceof PhxLayer))
            return false;

        if (_useMasterPart)
            return false;

        if (shape.GluePoints == null && shape.DynamicGluePoint == null)
            return false;

        int count = shape.GluePoints == null ? 0 : shape.GluePoints.size();
        if (count == 0 && shape.DynamicGluePoint == null)
            return false;

        // Shape types 210 and 212 are connector lines
        boolean isLine = shape.shapeType() == 210 || shape.shapeType() == 212;

        // -1 stands for the current _shapeCount.
        if (shapeId == -1)
            shapeId = _shapeCount;

        // Rotation is cleared so GenTransform maps the glue points without it, and it is put back
        // after the loop; the shape's own Angle is changed in the meantime.
        double angle = shape.TransProps == null ? 0.0 : shape.TransProps.Angle;

        if (angle != 0.0)
            shape.TransProps.Angle = 0;

        AffineTransform xMatrix = SchemeEngine.GenTransform(shape);

        double x = 0, y = 0, beginX = 0, beginY = 0, endX = 0, endY = 0;
        boolean isBegin = false;
        boolean isEnd = false;
        String buf1 = null, buf2 = null, buf3 = null, buf4 = null, buf5 = null, buf6 = null;
        String connStr1 = null, connStr2 = null;

        double[] gpss = new double[2];
        double[] gpts;

        ConnPointHashEntry xConnHashEntry = null, xConnHashEntry2 = null;
        int connId = 1;

        // Runs count + 1 times; the extra last pass handles DynamicGluePoint, so its connection
        // row is count + 1.
        for (int i = 0; i <= count; i++) {
            BaseGraphic.GluePoint xGP = null;

            if (i < count && shape.GluePoints != null)
                xGP = shape.GluePoints.get(i);
            else if (i == count && shape.DynamicGluePoint != null)
                xGP = shape.DynamicGluePoint;

            // A joinId of 0 marks an unjoined point, which is skipped.
            if (xGP != null && xGP.joinId != 0) {
                gpss[0] = xGP.ptX;
                gpss[1] = xGP.ptY;
                gpts = SchemeEngine.MulPointsTM(xMatrix, gpss);

                x = mmToInch(gpts[0]);
                // Y is negated to flip the vertical axis.
                y = -mmToInch(gpts[1]);

                // The first shape to reach a given joinId registers itself as the glue target,
                // with its own sheet id and 1-based connection row; any later point carrying the
                // same joinId glues to that target instead of registering.
                xConnHashEntry = _connHashTable.get(xGP.joinId);
                if (xConnHashEntry == null) {
                    xConnHashEntry = new ConnPointHashEntry(shapeId, i + 1);
                    _connHashTable.put(xGP.joinId, xConnHashEntry);
                } else {
                    xConnHashEntry2 = xConnHashEntry;
                    // connId keeps the row of the last matched point; the pin formula below uses
                    // it.
                    connId = i + 1;
                    // The first matched point becomes the begin end; every further match
                    // overwrites the end, so with three matches the last one wins.
                    if (!isBegin) {
                        beginX = x;
                        beginY = y;

                        if (isLine) {
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginX));
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"_WALKGLUE(BegTrigger,EndTrigger,WalkPreference)\"/>", getTrueFloatValStr(beginY));
                        } else {
                            buf1 = String.format("<Cell V=\"%s\" N=\"BeginX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(beginX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                            buf2 = String.format("<Cell V=\"%s\" N=\"BeginY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(beginY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        }

                        buf5 = String.format("<Cell V=\"2\" N=\"BegTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        // Connection rows are 1-based while ToPart counts from 100, so row 1 gives
                        // ToPart 100 and row 3 gives 102. FromPart 9 marks the begin side and 12
                        // the end side.
                        connStr1 = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"9\" FromCell=\"BeginX\" FromSheet=\"%d\"/>", 100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);

                        isBegin = true;
                    } else {
                        endX = x;
                        endY = y;

                        if (isLine) {
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endX));
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"_WALKGLUE(EndTrigger,BegTrigger,WalkPreference)\"/>", getTrueFloatValStr(endY));
                        } else {
                            buf3 = String.format("<Cell V=\"%s\" N=\"EndX\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(endX), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                            buf4 = String.format("<Cell V=\"%s\" N=\"EndY\" F=\"PAR(PNT(Sheet.%d!Connections.X%d,Sheet.%d!Connections.Y%d))\"/>", getTrueFloatValStr(endY), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId);
                        }

                        buf6 = String.format("<Cell V=\"2\" N=\"EndTrigger\" F=\"_XFTRIGGER(Sheet.%d!EventXFMod)\"/>", xConnHashEntry2._shapeId);
                        connStr2 = String.format("<Connect ToPart=\"%d\" ToCell=\"Connections.X%d\" ToSheet=\"%d\" FromPart=\"12\" FromCell=\"EndX\" FromSheet=\"%d\"/>", 100 + xConnHashEntry2._connectionId - 1, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, shapeId);

                        isEnd = true;
                    }
                }
            }
        }

        if (angle != 0.0)
            shape.TransProps.Angle = angle;

        // No point matched an earlier registration, so nothing is glued; points registered above
        // stay in the table for shapes written later.
        if (xConnHashEntry2 == null)
            return false;

        _pinXStrDef = "";
        _pinYStrDef = "";
        _widthStrDef = "";

        // Only a line glued at both ends becomes a dynamic connector; anything else is pinned to
        // its target connection point.
        if (isLine && isBegin && isEnd) {
            prepareDynamicLineMaster();

            _isDynamicLine = true;
            _isConnection = true;

            _connectionsPart.append(connStr1);
            _connectionsPart.append(connStr2);

            StringBuilder buff = new StringBuilder();
            buff.append(buf1).append(buf2).append(buf3).append(buf4).append(buf5).append(buf6);

            // The cast relies on every type 210 or 212 shape being a Polyline; any other class
            // throws ClassCastException.
            Polyline poly = (Polyline) shape;
            // ConnectorView 2 and 3 share one routing set; other views get one set for type 212
            // and another for 210.
            if (poly.ConnectorView != 2 && poly.ConnectorView != 3) {
                if (shape.shapeType() == 212) {
                    buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"2\" N=\"ConLineRouteExt\"/>");
                } else {
                    buff.append("<Cell V=\"0\" N=\"ConFixedCode\"/>");
                    buff.append("<Cell V=\"16\" N=\"ShapeRouteStyle\"/>");
                    buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
                }
            } else {
                buff.append("<Cell V=\"3\" N=\"ConFixedCode\"/>");
                buff.append("<Cell V=\"1\" N=\"ShapeRouteStyle\"/>");
                buff.append("<Cell V=\"1\" N=\"ConLineRouteExt\"/>");
            }

            _beginXYEndXYDef = buff.toString();
            // Width and height are tied to the endpoints by guarded formulas.
            _widthStrDef = " F=\"GUARD(EndX-BeginX)\"";
            _heightStrDef = " F=\"GUARD(EndY-BeginY)\"";
        } else {
            StringBuilder xFBuilder = new StringBuilder();
            // Pin = target connection point - own connection point (row connId) + own LocPin, all
            // in parent coordinates, so the shape follows the target with its matched connection
            // lying on it.
            xFBuilder.append(" F=\"").append("PNT(").append("PNTX(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))").append(" - ").append("PNTX(PAR(PNT(Connections.X%d, Connections.Y%d)))").append(" + PNTX(PAR(PNT(LocPinX, LocPinY)))").append(", ").append("PNTY(PAR(PNT(Sheet.%d!Connections.X%d, Sheet.%d!Connections.Y%d)))").append(" - ").append("PNTY(PAR(PNT(Connections.X%d, Connections.Y%d)))").append(" + PNTY(PAR(PNT(LocPinX, LocPinY)))").append(")\"");
            String xF = String.format(xFBuilder.toString(), xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, connId, connId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, xConnHashEntry2._shapeId, xConnHashEntry2._connectionId, connId, connId);
            _pinXStrDef = xF;
            _pinYStrDef = xF;
        }

        return true;
    }

}
