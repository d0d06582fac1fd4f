package inform.agent.schemes;

import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleIntegerMap;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * Holds the state for writing a scheme as a VSDX package: fixed XML templates, the parts built
 * from them, lists of named byte items and a zip output stream.
 */
public class VsdxWriter {

    // Maps a scheme fill pattern to a Visio fill pattern; gradient codes also
    // set the gradient angle or direction.
    private int convertFillPattern(int fillPattern) {
        // Both gradient fields are cleared on every call, so a plain pattern never keeps the angle
        // or direction left by an earlier gradient code; callers must read them right after this
        // call and before the next one.
        this._fillGradientDir = 0;
        this._fillGradientAngle = 0;
        switch (fillPattern) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 3;
            case 4:
                return 2;
            case 5:
                return 5;

            case 6:
                return 7;
            case 7:
                return 6;
            case 8:
                return 8;

            case 9:
                return 8;
            case 10:
                return 8;
            case 11:
                return 9;
            case 12:
                return 10;
            case 13:
                return 11;
            case 14:
                return 12;
            case 15:
                return 6;
            case 16:
                return 6;
            case 17:
                return 19;
            case 18:
                return 13;
            case 19:
                return 19;
            case 20:
                return 7;
            case 21:
                return 7;
            case 22:
                return 20;
            case 23:
                return 14;
            case 24:
                return 14;
            case 25:
                return 2;
            case 26:
                return 2;
            case 27:
                return 22;
            case 28:
                return 16;
            case 29:
                return 16;
            case 30:
                return 5;
            case 31:
                return 5;
            case 32:
                return 21;
            case 33:
                return 15;
            case 34:
                return 15;
            case 35:
                return 3;
            case 36:
                return 3;
            case 37:
                return 23;
            case 38:
                return 23;
            case 39:
                return 23;
            case 40:
                return 24;
            case 41:
                return 24;
            case 42:
                return 24;
            case 43:
                return 17;
            case 44:
                return 17;
            case 45:
                return 17;
            case 46:
                return 17;
            case 47:
                return 4;
            case 48:
                return 12;
            case 49:
                return 12;
            case 50:
                return 4;
            case 51:
                return 4;
            case 52:
                return 4;
            case 53:
                return 4;
            case 54:
                return 23;
            case 55:
                return 18;
            case 56:
                return 23;
            case 57:
                return 4;
            case 58:
                return 4;
            case 59:
                return 12;
            case 60:
                return 4;
            case 61:
                return 4;
            case 62:
                return 4;
            case 63:
                return 4;
            case 64:
                return 4;
            case 65:
                return 4;
            case 66:
                return 12;
            case 67:
                return 3;

            case 10002:
                // Angles are in radians, set only here; for example 10003 gives PI / 2, which is
                // 90 degrees.
                this._fillGradientAngle = Math.PI;
                return 1;
            case 10003:
                this._fillGradientAngle = Math.PI / 2;
                return 1;
            case 10004:
                this._fillGradientAngle = Math.PI * 3 / 2;
                return 1;
            case 10005:
                this._fillGradientAngle = Math.PI * 3 / 4;
                return 1;
            case 10006:
                this._fillGradientAngle = Math.PI * 7 / 4;
                return 1;
            case 10007:
                this._fillGradientAngle = Math.PI * 5 / 4;
                return 1;
            case 10008:
                this._fillGradientAngle = Math.PI / 4;
                return 1;

            // 10013 and 10014 give the same result; several other neighbouring codes also share a
            // target, so this mapping cannot be inverted.
            case 10013:
            case 10014:
                this._fillGradientAngle = Math.PI / 2;
                return 1;
            case 10015:
                this._fillGradientAngle = Math.PI * 7 / 4;
                return 1;
            case 10016:
                this._fillGradientAngle = Math.PI * 7 / 4;
                return 1;
            case 10017:
                this._fillGradientAngle = Math.PI / 4;
                return 1;
            case 10018:
                this._fillGradientAngle = Math.PI / 4;
                return 1;
            case 10019:
                // Only the direction is set here; the angle stays at the 0 set at the top of the
                // method.
                this._fillGradientDir = 10;
                return 1;
            case 10020:
                this._fillGradientDir = 10;
                return 1;
            default:
                // Any code not listed, including 0, negatives and unlisted codes above 10000,
                // falls back to 1, the same value every gradient code returns.
                return 1;
        }
    }

    // Maps a scheme line pattern to a Visio line pattern index.
    private static int convertLinePattern(int linePattern) {
        switch (linePattern) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 10;
            case 3:
                return 11;
            case 4:
                return 12;
            default:
                // Codes above 1000 map to 1, the same as 0; codes 5 to 1000 and negatives map to
                // 0.
                if (linePattern > 1000) {
                    return 1;
                }
                return 0;
        }
    }

    private static double mmToInch(double mm) {
        // 25.4 mm to the inch, so 210 mm gives 8.2677 in and 297 mm gives 11.6929 in, the default
        // page size below.
        return mm / 25.4;
    }

    private ZipOutputStream _zipOutputStream = null;

    private double _schemeScale = 1;
    private boolean _isHidden = false;
    private double _currentHeadingId = 0;
    private byte _currentHeadingEdge = 0;
    private static final double MIN_WIDTH_HEIGHT = 1E-5;

    /**
     * These static constants are declared further down, but static fields are set before instance
     * fields, so the forward use is valid.
     */
    private double _pageWidth = DEFAULT_PAGE_WIDTH;
    private double _pageHeight = DEFAULT_PAGE_HEIGHT;
    private double _posPageX = DEFAULT_VIEW_CENTER_X;
    private double _posPageY = DEFAULT_VIEW_CENTER_Y;
    private double _posPageXFirst = DEFAULT_VIEW_CENTER_X;
    private double _posPageYFirst = DEFAULT_VIEW_CENTER_Y;
    private boolean _firstPosSetted = false;

    /**
     * Written only by convertFillPattern as a side result of the pattern lookup.
     */
    private int _fillGradientDir = 0;
    private double _fillGradientAngle = 0;

    private boolean _useMasterPart = false;
    private boolean _usePageMasterDefMode = false;
    private int _shapeCount = 6;
    private int _pageMasterDefID = 0;
    private boolean _relationshipTestMode = false;

    PhxGraphicInsert _curInsert = null;
    GraphicBlock _primBlock = null;

    private int _pageLayerIndex = 0;
    private double _currentPageId = 0;
    private String _printSettingsStr = "";

    private String _pinXStrDef = "";
    private String _pinYStrDef = "";
    private String _widthStrDef = "";
    private String _heightStrDef = "";
    private String _beginXYEndXYDef = "";

    private StringBuilder _connectionsPart = new StringBuilder();
    private boolean _isConnection = false;
    private boolean _isDynamicLine = false;

    private final StringBuilder _docPropsCustomTemplate = new StringBuilder();
    private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder _docPropsAppTemplate = new StringBuilder();
    private final StringBuilder _contentTypesTemplate = new StringBuilder();
    private final StringBuilder _relsRelsTemplate = new StringBuilder();
    private final StringBuilder _visioWindowsTemplate = new StringBuilder();
    private final StringBuilder _visioDocumentTemplate = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMastersTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private final StringBuilder _visioPagesPageTemplate = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();

    private StringBuilder _contentTypeMastersPart = new StringBuilder();
    private StringBuilder _contentTypePagePart = new StringBuilder();
    private StringBuilder _visioPagesPagesPart = new StringBuilder();
    private StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
    private StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
    private StringBuilder _visioPagesPage1Part = new StringBuilder();
    private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
    private StringBuilder _visioMastersMasterPart = new StringBuilder();
    private StringBuilder _visioMastersMastersPart = new StringBuilder();
    private StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
    private StringBuilder _pageMasterDef = new StringBuilder();

    private static class Sides {

        /**
         * Degenerate input gives zero sides instead of throwing.
         */
        public Sides(double[] Points) {
            if (Points == null) {
                SideX = 0;
                SideY = 0;
                return;
            }
            // Points holds interleaved x, y pairs; null or fewer than two pairs (length below 4)
            // gives a zero size in both directions.
            if (Points.length / 2 < 2) {
                SideX = 0;
                SideY = 0;
                return;
            }
            double xmin, ymin, xmax, ymax;

            // Starting from the first point means the loop needs no sentinel values; visiting it
            // again in the loop changes nothing.
            xmin = Points[0]; ymin = Points[1];
            xmax = Points[0]; ymax = Points[1];

            for (int i = 0; i < Points.length; i += 2) {
                if (xmin > Points[i]) {
                    xmin = Points[i];
                }
                if (xmax < Points[i]) {
                    xmax = Points[i];
                }
                if (ymin > Points[i + 1]) {
                    ymin = Points[i + 1];
                }
                if (ymax < Points[i + 1]) {
                    ymax = Points[i + 1];
                }
            }
            SideX = xmax - xmin;
            // The result is never positive: points (0,0) and (3,5) give SideX 3 and SideY -5.
            SideY = ymin - ymax; // The Y-axis in opposite direction
        }

        double SideX, SideY;
    }

    private static class ConnPointHashEntry {

        public ConnPointHashEntry(int shapeId, int connectionId) {
            _shapeId = shapeId;
            _connectionId = connectionId;
        }

        public int _shapeId;
        public int _connectionId;
    }

    private static class MasterHashEntry {

        public MasterHashEntry(int masterId, int masterIdStart,
                int relIndex, String targetName) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            // Every new entry starts unused.
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }
        public int _masterId;
        public int _masterIdStart;
        public boolean _used;
        public int _relIndex;
        public String _targetName;
    }

    /**
     * Only the _used flags are cleared; entries, their ids and target names stay in the table.
     */
    private void resetAllUsedMasterHashEntries() {
        for (Map.Entry<Double, MasterHashEntry> entry : _hashTable.entrySet()) {
            MasterHashEntry value = entry.getValue();
            value._used = false;
        }
    }

    /**
     * Keyed by a Double id; one entry per id, so a repeated id replaces the earlier entry.
     */
    private HashMap<Double, MasterHashEntry> _hashTable = new HashMap<>();

    private HashMap<Double, ConnPointHashEntry> _connHashTable
            = new HashMap<>();
    private DoubleIntegerMap _relationshipHashTable = new DoubleIntegerMap();

    private DoubleDoubleMap _pageIdHashTable = new DoubleDoubleMap();

    private static class VSDXItem {

        public VSDXItem() {
        }
        /**
         * Name and bytes are null until filled in.
         */
        public String _name = null;
        public byte[] _bytes = null;
    }

    private final List<VSDXItem> _pageList
            = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _pageXmlRelsList
            = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _mediaList
            = new ArrayList<VSDXItem>();
    private final List<VSDXItem> _masterList
            = new ArrayList<VSDXItem>();

    private static final String SHAPE_MASTER_GROUP_FOOTER_TEMPLATE = "</Shapes></Shape>";

    /**
     * Filled with String.format; the %d slots take integer arguments only, and a floating value
     * throws IllegalFormatConversionException.
     */
    private static final String BEGIN_ARROW_SIZE_TEMPLATE
            = "<Cell V=\"%d\" N=\"BeginArrowSize\"/>";
    private static final String END_ARROW_SIZE_TEMPLATE
            = "<Cell V=\"%d\" N=\"EndArrowSize\"/>";
    private static final String BEGIN_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrow\"/>";
    private static final String END_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrow\"/>";
    private static final String DBL_CLICK_EVENT_TEMPLATE
            = "<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>";
    private static final String HIDE_TEXT_TEMPLATE = "<Cell V=\"1\" N=\"HideText\"/>";
    /**
     * The %s slot takes the colour value as text.
     */
    private static final String TXTBGND_COLOR_TEMPLATE
            = "<Cell N=\"TextBkgnd\" V=\"%s\"/>";

// id index bases
    private static final int MASTER_BASE_INDEX = 0;
    private static final int MEDIA_BASE_INDEX = 100000;

// default page size and view
    private static final double DEFAULT_PAGE_WIDTH = 8.26771653543307;  // A4 paper
    private static final double DEFAULT_PAGE_HEIGHT = 11.69291338582677; // 210x297

    private static final double DEFAULT_VIEW_CENTER_X = 4.1207350731691;
    private static final double DEFAULT_VIEW_CENTER_Y = 5.8442697003757;

//special ident in ID
    private static final double DYNAMIC_LINE_ID = -1000.0;

// Description: used to describe path styles
    private static final int ptArc = 0;
    private static final int ptSector = 1;
    private static final int ptChord = 2;

    private static class ShapeStyle {

        double pinXN = 0;
        double pinYN = 0;
        double locPinXN = 0;
        double locPinYN = 0;

        double locPinXOffsetN = 0;
        double locPinYOffsetN = 0;

        double widthN = 0;
        double heightN = 0;

        String pinX = null;
        String pinY = null;
        String width = null;
        String height = null;
        String locPinX = null;
        String locPinY = null;
        String angle = null;

        String pColor = null;
        String bkColor = null;
        String color = null;
        String fontColor = null;

        String lineWeight = null;
        String linePattern = null;
        int lineCap = 0;

        String fillPattern = null;
        String transparent = null;
        String transparentBorder = null;
        String fillGradientDir = null;
        String fillGradientAngle = null;
        String fillGradientEnabled = null;
        String colorRowIX0 = null;
        String colorRowIX1 = null;
        String colorRowIX2 = null;
        String stopPositionIX1 = null;
        String noFill = null;

        public ShapeStyle() {
        }
        String pinXFStr = null;
        String pinYFStr = null;
        String widthFStr = null;
        String heightFStr = null;
        String locPinXFStr = null;
        String locPinYFStr = null;
    }

    private ServerSideHost stateHost;

    public void setStateHost(ServerSideHost host) {
        this.stateHost = host;
    }

    /**
     * With no host set, every state helper does nothing, so writing works without progress
     * reporting.
     */
    private void putStateCaption(String caption) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateCaption(caption);
    }

    private void putStateText(final String value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateText(value);
    }

    private void putStateInstruction(final String value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateInstruction(value);
    }

    /**
     * Unlike the other state helpers, this one never throws: a failure to report a log line is
     * logged and swallowed.
     */
    private void putStateLog(final String value) {
        if (this.stateHost == null) {
            return;
        }

        try {
            this.stateHost.putRequestStateLog(value);
        } catch (Exception ex) {
            Core.logger.error("", ex);
        }
    }

    private void putStateProgressMin(final int value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateProgressMin(value);
    }

    private void putStateProgressMax(final int value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateProgressMax(value);
    }

    private void putStateProgressPosition(final int value) throws Exception {
        if (this.stateHost == null) {
            return;
        }

        this.stateHost.putRequestStateProgressPosition(value);
    }
}
