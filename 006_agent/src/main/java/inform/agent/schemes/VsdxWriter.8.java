package inform.agent.schemes;
import inform.adt.collections.DoubleIntegerMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Visio writer
 */
public class VsdxWriter {
    private final Scheme _scheme;
    private final SchemeEngine _engine;

    private boolean _isHidden = false;
    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    /**
     * Next shape ID; the current insert takes it as its group shape ID.
     */
    private int _shapeCount = 6;
    private int _pageMasterDefID = 0;

    private boolean _relationshipTestMode = false; // specifically for relationship tag testing

    PhxGraphicInsert _curInsert = null; // current reference graphic instance
    GraphicBlock _primBlock = null; // current primitive graphic block of the current reference graphic instance

    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _beginXYEndXYDef = "";

    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();

    private StringBuilder _contentTypeMastersPart = new StringBuilder();
    private StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _visioMastersMastersPart = new StringBuilder();

    private StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();
    /**
     * Keyed by the primitive SourceID.
     */
    private HashMap<Double, MasterHashEntry> _hashTable = new HashMap<Double, MasterHashEntry>(); // Primitive's SourceID -> MasterHashEntry Object
    private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

    private final List<VSDXItem> _masterList = new ArrayList<>();

    /**
     * Describes a Visio master written for a primitive.
     */
    private static class MasterHashEntry {
        /**
         * The constructor of MasterHashEntry objects
         *
         * @param masterId - id of the master
         * @param masterIdStart - id of the first master shape
         * @param relIndex - index of the relationship tag for the master
         * @param targetName - target name for relationship
         */
        public MasterHashEntry(int masterId, int masterIdStart,
                               int relIndex, String targetName) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }

        public int _masterId; // actual Master ID
        public int _masterIdStart; // ID of the first master shape
        public boolean _used; // conditional flag of usage of the Master
        public int _relIndex; // index of the relationship tag for that master
        public String _targetName; // visio/master*.xml
    }

    /**
     * Name and content bytes of one package part.
     */
    private static class VSDXItem {
        public VSDXItem() {
        }

        public String _name = null;
        public byte[] _bytes = null;
    }

    /**
     * This function performs output of a graphic instance to the VSDX parts.
     */
    private void writeGraphicInsert(PhxGraphicInsert graphic, int parentId,
                                    double parentWidth, double parentHeight,
                                    double parentWidthCoeff, double parentHeightCoeff) throws Exception {
        // Only graphics inside a container are recorded, mapping graphic ID to the shape ID it
        // would get.
        if (_relationshipTestMode && graphic.ContainerID != 0) {
            _relationshipHashTable.put(graphic.ID, _shapeCount);
        }

        // In test mode every template stays empty and is never formatted.
        StringBuilder xRelationshipMasterTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xRelationshipMasterTemplate.append("<Relationship Id=\"rId%d\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\"")
                    .append(" Target=\"%s\"/>");
        }

        StringBuilder xContentTypeMastersPartTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xContentTypeMastersPartTemplate.append("<Override ContentType=\"application/vnd.ms-visio.masters+xml\"")
                    .append(" PartName=\"/visio/masters/masters.xml\"/>");
        }

        StringBuilder xVisioRelsDocumentXmlRelsMasterPartTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xVisioRelsDocumentXmlRelsMasterPartTemplate.append("<Relationship Id=\"rId3\"")
                    .append(" Type=\"http://schemas.microsoft.com/visio/2010/relationships/masters\"")
                    .append(" Target=\"masters/masters.xml\"/>");
        }

        StringBuilder xShapeTemplate = new StringBuilder();

        if (!_relationshipTestMode) {
            xShapeTemplate.append("<Shape ID=\"%d\" Type=\"Group\" Master=\"%d\">")
                    .append(" <Cell N=\"PinX\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"PinY\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"Width\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"Height\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"LocPinX\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"LocPinY\" V=\"%s\"%s/>")
                    .append(" <Cell N=\"Angle\" V=\"%s\"/>")
                    .append(" <Cell N=\"LayerMember\" V=\"%d\"/>")
                    .append(" <Cell N=\"FlipX\" V=\"%s\"/>")
                    .append(" <Cell N=\"FlipY\" V=\"%s\"/>")
                    .append("%s%s%s%s")
                    .append("</Shape>");
        }

        int xLayerIndex = getLayerIndex(graphic);
        _curInsert = graphic; // set current reference graphic instance
        _visioMastersMasterPart = new StringBuilder();

        MasterHashEntry xMasterHashEntry;
        // Taken before any writeShape call, so the master's first shape ID (line 189) and the page
        // group shape share this value.
        int xShapeID = _shapeCount;
        Primitive prim = _scheme.findPrimInLibsById(_curInsert.SourceID, _curInsert.LibID); // finds graphic primitive in scheme libraries by ID

        if (prim != null && prim.BG != null) { // If no graphic primitive found in libraries, we will not render to Visio
            _primBlock = (GraphicBlock) prim.BG; // set current primitive graphic block of the current reference graphic instance

            // An internal graphic block of the insert takes precedence over the library block.
            if (_curInsert.getInternalPrimGraphicBlock() != null) {
                _primBlock = _curInsert.getInternalPrimGraphicBlock();
            }

            if (_primBlock != null && _primBlock.Objects != null && !_primBlock.Objects.isEmpty()) { // If no shapes found, we will not render to Visio
                if (_primBlock.BlockParams.size() == 0) {
                    _primBlock.BlockParams = prim.PrimParams;
                }

                // The following is the Visio Master Part generation (first part of VSDX Sections)
                xMasterHashEntry = null;

                // A master is reused only when neither the block nor the primitive has params.
                // Line 151 makes the block share the primitive's list, so a parameterised block
                // always gets its own master.
                if (_primBlock.BlockParams.size() == 0) { // we can use the previous master for the same _primBlock (it is the same instance of _primBlock for that case)
                    xMasterHashEntry = _hashTable.get(_curInsert.SourceID);
                }

                // The shapes are first written into the master part with visibility forced on,
                // then the previous flags are restored before the page content is written.
                if (xMasterHashEntry == null) {
                    _useMasterPart = true;

                    boolean oldIsHidden = _isHidden;

                    _isHidden = false;

                    writeShape(_primBlock, 0, 0.0, 0.0, 1.0, 1.0); // writes shape(s) for the current primitive block

                    _isHidden = oldIsHidden;
                    _useMasterPart = false;

                    // form master parts of the content
                    if (!_relationshipTestMode) {
                        // The list is still empty before the first addVsdxItem, so the masters.xml
                        // override and the document relationship rId3 are appended once per
                        // writer.
                        if (_masterList.isEmpty()) { // form part of the list in the XML content once
                            _contentTypeMastersPart.append(xContentTypeMastersPartTemplate);
                            _visioRelsDocumentXmlRelsMastersPart.append(xVisioRelsDocumentXmlRelsMasterPartTemplate);
                        }

                        VSDXItem xFileStream = addVsdxItem(_masterList, "master", ".xml");
                        // fill the single master in that part of the master list in the XML content
                        xFileStream._bytes = String.format(_visioMastersMasterTemplate.toString(),
                                _visioMastersMasterPart.toString()).getBytes("UTF-8");
                        // form part of the master list in the XML content
                        _contentTypeMastersPart.append(String.format("<Override ContentType=\"application/vnd.ms-visio.master+xml\" PartName=\"/visio/masters/%s\"/>", xFileStream._name));
                        // The relationship index and the master ID both equal the master list size
                        // after the new item is added. The third master gets rId3 and Master ID 3.
                        int xRelIndex = 0 + _masterList.size();
                        _visioMastersRelsMastersXmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xRelIndex, xFileStream._name));
                        _visioMastersMastersPart.append(getMastersXmlContent(_curInsert, xRelIndex));
                        xMasterHashEntry = new MasterHashEntry(_masterList.size(), xShapeID, xRelIndex, xFileStream._name);
                        _hashTable.put(_curInsert.SourceID, xMasterHashEntry);
                    }
                }

                // In relationship test mode the entry is never looked up or created and stays
                // null; every read of it is guarded by !_relationshipTestMode. Outside test mode,
                // the page relationship for a master is added only on its first use.
                if (!_relationshipTestMode && !xMasterHashEntry._used) {
                    _visioPagesRelsPage1XmlRelsPart.append(String.format(xRelationshipMasterTemplate.toString(), xMasterHashEntry._relIndex, xMasterHashEntry._targetName));
                    xMasterHashEntry._used = true;
                }

                double xAngle = 0.0; // radians; in Visio angle will be stored with inverted sign (clockwise)
                double xCenterX = 0.0, xCenterY = 0.0;
                double xScaleX = 0.0, xScaleY = 0.0;
                double xSizeX = 0.0, xSizeY = 0.0;
                double xLocPinXOffset = 0.0, xLocPinYOffset = 0.0;
                double xWidth = 0.0, xHeight = 0.0, xLocPinX = 0.0, xLocPinY = 0.0;
                double xPinX = 0.0, xPinY = 0.0;
                String xFlipXStr = null, xFlipYStr = null;

                if (!_relationshipTestMode) {
                    // The angle is converted from degrees to radians with its sign inverted: 90
                    // becomes about -1.5708.
                    xAngle = -SchemeEngine.NormAngle(_curInsert.TransProps == null ? 0.0 : _curInsert.TransProps.Angle) * Math.PI / 180.0;
                    xCenterX = _curInsert.TransProps == null ? 0.0 : _curInsert.TransProps.CenterX;
                    xCenterY = _curInsert.TransProps == null ? 0.0 : _curInsert.TransProps.CenterY;
                    xScaleX = _curInsert.TransProps == null ? 1.0 : _curInsert.TransProps.ScaleX;
                    xScaleY = _curInsert.TransProps == null ? 1.0 : _curInsert.TransProps.ScaleY;
                    xSizeX = Math.abs(_primBlock.MaxPtX - _primBlock.MinPtX); // in mm
                    xSizeY = Math.abs(_primBlock.MaxPtY - _primBlock.MinPtY); // in mm
                    // Scales enter as absolute values because a negative scale is written as
                    // FlipX/FlipY, not as negative size.
                    xLocPinXOffset = mmToInch(xCenterX) * parentWidthCoeff * Math.abs(xScaleX);
                    xLocPinYOffset = mmToInch(xCenterY) * parentHeightCoeff * Math.abs(xScaleY);
                    xWidth = Math.abs(mmToInch(xSizeX)) * parentWidthCoeff * Math.abs(xScaleX);
                    xHeight = Math.abs(mmToInch(xSizeY)) * parentHeightCoeff * Math.abs(xScaleY);
                    xLocPinX = xWidth / 2.0 - xLocPinXOffset;
                    // Y is mirrored, so the centre offset is added here but subtracted for X.
                    xLocPinY = xHeight / 2.0 + xLocPinYOffset; // mirroring
                    // The pin is measured from the parent's middle. OrgX of 1 inch, coefficient 1
                    // and parent width 4 give PinX 3.
                    xPinX = mmToInch(_curInsert.OrgX) * parentWidthCoeff + parentWidth / 2.0; // origin is at the middle of the parent
                    xPinY = mmToInch(-_curInsert.OrgY) * parentHeightCoeff + parentHeight / 2.0; // mirroring
                    xFlipXStr = xScaleX < 0.0 ? "1" : "0";
                    xFlipYStr = xScaleY < 0.0 ? "1" : "0";
                }

                // The following is the Visio Content Part generation (second part of VSDX Sections).
                _usePageMasterDefMode = true;
                _pageMasterDef = new StringBuilder();

                if (!_relationshipTestMode) {
                    _pageMasterDefID = xMasterHashEntry._masterIdStart;
                    _pageMasterDef.append("<Shapes>"); // open tag of packet that wraps shapes for reference graphic instance (Master)
                }

                // write the reference graphic instance content (Master)
                if (_primBlock != null) {
                    writeShape(_primBlock, xShapeID, xWidth, xHeight,
                            parentWidthCoeff * Math.abs(xScaleX), parentHeightCoeff * Math.abs(xScaleY)); // writes shape(s) for the current primitive block
                }

                _usePageMasterDefMode = false;

                // write attributes
                ArrayList<BaseGraphic> Attributes = _curInsert.Attributes;

                if (Attributes != null && !Attributes.isEmpty()) {
                    int attrCount = Attributes.size();

                    for (int i = 0; i < attrCount; i++) {
                        final Attribute attr = (Attribute) Attributes.get(i);

                        // Invisible, empty and symbol-font attributes are not written.
                        if (!attr.invisible() && !attr.getText().isEmpty()) {
                            final RectTextLine line = (RectTextLine) attr.Lines.get(0);

                            if (!line.FontName.equalsIgnoreCase("symbol")) {
                                // Inscribed attributes are fitted to the primitive block before
                                // writing, and the engine is attached first if missing.
                                if (attr.Inscribe && _primBlock != null) {
                                    if (attr.getEngine() == null) {
                                        attr.setEngine(_engine);
                                    }

                                    attr.setInscribeExt(_primBlock, true, true, false);
                                }

                                writeShape(attr, xShapeID,
                                        xWidth, xHeight, parentWidthCoeff * Math.abs(xScaleX),
                                        parentHeightCoeff * Math.abs(xScaleY)); // writes shape(s) for the current attribute
                            }
                        }
                    }
                }

                if (!_relationshipTestMode) {
                    _pageMasterDef.append("</Shapes>"); // close tag of packet that wraps shapes for reference graphic instance (Master)

                    // form the contents of the VSDX Sections' Packet
                    String xPinXFStr = "", xPinYFStr = "", xWidthFStr = "", xHeightFStr = "",
                            xLocPinXFStr = " F=\"Width*0.5\"", xLocPinYFStr = " F=\"Height*0.5\"";

                    // An offset centre pin becomes a fraction of Width, and 1.0E-005 keeps the
                    // divisor away from zero. With Width 2 and LocPinX 0.5 the formula is
                    // Width*0.25. Otherwise it stays Width*0.5.
                    if (Math.abs(xLocPinXOffset) > BaseGraphic.FloatTolerance && xWidth > 1.0E-005) { // division by zero is not allowed
                        xLocPinXFStr = String.format(" F=\"Width*%s\"", getTrueFloatValStr(xLocPinX / xWidth));
                    }

                    if (Math.abs(xLocPinYOffset) > BaseGraphic.FloatTolerance && xHeight > 1.0E-005) { // division by zero is not allowed
                        xLocPinYFStr = String.format(" F=\"Height*%s\"", getTrueFloatValStr(xLocPinY / xHeight));
                    }

                    // A parentId of 0 means there is no parent sheet, so values stay absolute.
                    // Otherwise pin and size are written as fractions of the parent's Sheet.N
                    // cells, so they follow the parent when it is resized.
                    if (parentId != 0) {
                        if (parentWidth > 1.0E-005) { // division by zero is not allowed
                            xPinXFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xPinX / parentWidth));
                            xWidthFStr = String.format(" F = \"Sheet.%d!Width*%s\"", parentId, getTrueFloatValStr(xWidth / parentWidth));
                        }

                        if (parentHeight > 1.0E-005) { // division by zero is not allowed
                            xPinYFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xPinY / parentHeight));
                            xHeightFStr = String.format(" F = \"Sheet.%d!Height*%s\"", parentId, getTrueFloatValStr(xHeight / parentHeight));
                        }
                    }

                    String xCustomTagsContent = getGluePointsContent(graphic, xPinX, xPinY, xLocPinX, xLocPinY);

                    // Connection point definitions override the parent-relative PinX/PinY formulas
                    // and add begin/end XY cells.
                    if (getConnPointDef(graphic, xShapeID)) {
                        xPinXFStr = _pinXStrDef;
                        xPinYFStr = _pinYStrDef;
                        xCustomTagsContent += _beginXYEndXYDef;
                    }

                    int xMasterID = xMasterHashEntry._masterId;

                    // write a graphic instance to _visioPagesPage1Part
                    _visioPagesPage1Part.append(String.format(xShapeTemplate.toString(), xShapeID, xMasterID,
                            getTrueFloatValStr(xPinX), xPinXFStr,
                            getTrueFloatValStr(xPinY), xPinYFStr,
                            getTrueFloatValStr(xWidth), xWidthFStr,
                            getTrueFloatValStr(xHeight), xHeightFStr,
                            getTrueFloatValStr(xLocPinX), xLocPinXFStr,
                            getTrueFloatValStr(xLocPinY), xLocPinYFStr,
                            getTrueFloatValStr(xAngle), xLayerIndex, xFlipXStr, xFlipYStr,
                            getShapePropertySectionContent(graphic), getShapeRelationshipContent(graphic),
                            xCustomTagsContent, _pageMasterDef.toString()));
                }

                _curInsert = null;
            }
        }
    }

    /**
     * The function defines if group using during render of graphic block is necessary.
     *
     * @param block - block of graphic object, that should be rendered.
     * @return true if group using is necessary.
     */
    private boolean checkUseGroup(GraphicBlock block) {
        int xIsGroupPresent = 0;
        boolean xIsNotGroupPresent = false;
        GraphicBlock xParentBlock = null;

        // Decides from the parent's children, not the block's own children. The primitive block
        // itself never needs a group, and a non-primitive block without a parent always does.
        if (block == _primBlock) {
            xParentBlock = _primBlock;
        } else {
            xParentBlock = (GraphicBlock) block.ParentGB;
        }

        if (xParentBlock == null) {
            return true;
        }

        if (block == _primBlock) {
            return false;
        }

        // define, is there a group within the list of unhidden elements of xParentBlock
        for (int j = 0; j < xParentBlock.Objects.size(); j++) {
            // AttributeRef entries count only directly under the primitive block. AttributeDef
            // entries count there, or elsewhere only when visible with non-empty text.
            if ((!(xParentBlock.Objects.get(j) instanceof AttributeRef) || xParentBlock == _primBlock) &&
                    (!(xParentBlock.Objects.get(j) instanceof AttributeDef) || xParentBlock == _primBlock ||
                            (!((AttributeDef) xParentBlock.Objects.get(j)).invisible() &&
                                    !((AttributeDef) xParentBlock.Objects.get(j)).getText().isEmpty()))) {
                if (xParentBlock.Objects.get(j) instanceof GraphicBlock) {
                    xIsGroupPresent++;
                } else {
                    xIsNotGroupPresent = true;
                }
            }
        }

        // A group is needed for two or more sibling blocks, or one block next to other elements. A
        // parent holding a single block and nothing else needs none.
        if (xIsGroupPresent > 1) { // separated group
            return true;
        } else {
            if (xIsGroupPresent == 1 && xIsNotGroupPresent) { // group + elements
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the group depth-first and skips attributes with their subtrees. Each new layer index
     * is appended once, in first-seen order, and every index, the first included, is preceded by
     * ";".
     */
    private void fillLayerMemberStr(GraphicBlock group, HashSet<Integer> hash, StringBuilder layerMemberStr) {
        // Any null argument or a group without objects leaves the string unchanged.
        if (group == null || group.Objects == null || hash == null || layerMemberStr == null) {
            return;
        }

        for (int m = 0; m < group.Objects.size(); m++) {
            if (!(group.Objects.get(m) instanceof AttributeRef) && !(group.Objects.get(m) instanceof AttributeDef)) {
                final int xLayerIndex = getLayerIndex(group.Objects.get(m));

                if (hash.add(xLayerIndex)) {
                    layerMemberStr.append(";").append(xLayerIndex);
                }


                if (group.Objects.get(m) instanceof GraphicBlock) {
                    fillLayerMemberStr((GraphicBlock) group.Objects.get(m), hash, layerMemberStr);
                }
            }
        }
    }

}
