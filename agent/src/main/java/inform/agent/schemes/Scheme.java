/*
 * Holds one scheme in memory and fills it from the database. parse loads the stored bytes by ID,
 * clears the lists and lets SchemeParser refill them. SchemeEngine then links blocks to their
 * children and computes block bounds, and the ID index is rebuilt, reaching into blocks. Layers
 * and shapes are kept in separate lists, split by add. calcSchemeBounds must run after the shapes
 * are loaded; until then the getSchemeLeft/Bottom/Width/Height getters return zeros.
 */
package inform.agent.schemes;

import inform.agent.db.connect.ConnectionManager;

import java.awt.Color;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * A scheme: pages, layers (SortLayers), the shapes drawn on them (SortShapes, in drawing
 * order), library primitives and chart tables. A scheme is built in memory, or, given its ID, read
 * by parse from the stored tagged form in the database table scheme (scheme_id, scheme_data).
 */
public class Scheme {
    public Color BkColor;
    public final Stack<SchemePage> Pages = new Stack<>();
    public final ArrayList<SchemeObject> SortLayers = new ArrayList<>();
    public final ArrayList<SchemeObject> SortShapes = new ArrayList<>();
    public ArrayList<DiagramTable> diagTables;
    public boolean drawArrows = true;
    public boolean showGrid;

    /**
     * Filled by SchemeParser only on a full parse, and searched linearly by findPrimInLibsById.
     */
    final ArrayList<Primitive> primitives = new ArrayList<>();
    SchemePageLayout pageLayout = new SchemePageLayout();

    private final double id;
    /**
     * Rebuilt by every parse; a later object with the same ID replaces an earlier one. It holds
     * new SchemeObject wrappers, not the entries of SortLayers or SortShapes.
     */
    private final HashMap<Double, SchemeObject> objects = new HashMap<>();
    /**
     * minX, minY, maxX, maxY, set by calcSchemeBounds; all zeros until it runs.
     */
    private double[] bounds = {0, 0, 0, 0};

    public Scheme() {
        this(0);
    }

    public Scheme(double id) {
        this.id = id;
    }

    /**
     * Adds a layer, or a shape that is drawn after those added before it.
     */
    public void add(BaseGraphic graphic) {
        (graphic instanceof PhxLayer ? SortLayers : SortShapes).add(new SchemeObject(graphic));
    }

    /**
     * Reads the stored scheme when a connection manager is given and the scheme has an ID
     * (with its shapes only if full), and indexes all objects by ID, nested ones included.
     */
    public void parse(ConnectionManager dbMgr, boolean full) throws SQLException, IOException {
        // Without a connection manager, or with ID 0, the in-memory contents are kept and only the
        // index is rebuilt.
        if (dbMgr != null && id != 0) {
            byte[] data;
            try (Connection con = dbMgr.getConnection();
                 PreparedStatement st = con.prepareStatement("SELECT scheme_data FROM scheme WHERE scheme_id = ?")) {
                st.setDouble(1, id);
                try (ResultSet rs = st.executeQuery()) {
                    if (!rs.next()) {
                        throw new SQLException("Scheme " + id + " not found");
                    }
                    data = rs.getBytes(1);
                }
            }
            // The lists are cleared first so that a repeated parse replaces the earlier contents
            // rather than appending to them.
            Pages.clear();
            SortLayers.clear();
            SortShapes.clear();
            primitives.clear();
            diagTables = null;
            new SchemeParser(this).parse(data, full);
            // Runs after parsing so that blocks have their parent links and bounds before anything
            // measures them.
            new SchemeEngine(this).InitTmpProps();
        }
        objects.clear();
        for (SchemeObject obj : SortLayers) {
            index(obj.BG);
        }
        for (SchemeObject obj : SortShapes) {
            index(obj.BG);
        }
    }

    private void index(BaseGraphic graphic) {
        objects.put(graphic.ID, new SchemeObject(graphic));
        // The children of ordinary blocks are indexed as well; the objects inside a layer are not.
        if (graphic instanceof GraphicBlock && !(graphic instanceof PhxLayer)) {
            for (BaseGraphic child : ((GraphicBlock) graphic).Objects) {
                index(child);
            }
        }
    }

    /**
     * The stored tagged form of the scheme, as parse reads it.
     */
    public byte[] store() throws IOException {
        return SchemeParser.store(this);
    }

    public SchemeObject getObjectSilent(double objectId) {
        return objects.get(objectId);
    }

    public SchemeObject layerById(double layerId) {
        SchemeObject obj = objects.get(layerId);
        return obj != null && obj.BG instanceof PhxLayer ? obj : null;
    }

    public Primitive findPrimInLibsById(double primId, double libId) {
        for (Primitive prim : primitives) {
            if (prim.ID == primId && prim.LibID == libId) {
                return prim;
            }
        }
        return null;
    }

    public SchemePageLayout getPageLayout() {
        return pageLayout;
    }

    /**
     * Moves the shapes glued with glue points behind all other shapes (keeping their order), so
     * that the shapes they are glued to come first.
     */
    public void sortObjectsWithConnPoints() {
        ArrayList<SchemeObject> glued = new ArrayList<>();
        // glued.add always returns true, so each matching Polyline is removed and collected in its
        // original order, while other shapes keep their places. Example: [A, B*, C, D*] becomes
        // [A, C, B*, D*].
        SortShapes.removeIf(obj -> (obj.BG.GluePoints != null && !obj.BG.GluePoints.isEmpty()
                || obj.BG.DynamicGluePoint != null) && obj.BG instanceof Polyline && glued.add(obj));
        SortShapes.addAll(glued);
    }

    /**
     * Computes the bounds of all shapes in millimetres (Y down: the bottom is the largest Y).
     */
    public void calcSchemeBounds() {
        // Each top-level shape is measured in its parent's coordinates by SchemeEngine.getBounds.
        // Shapes without an outline give null, which union skips.
        double[] box = null;
        for (SchemeObject obj : SortShapes) {
            box = SchemeEngine.union(box, SchemeEngine.getBounds(obj.BG));
        }
        bounds = box == null ? new double[] {0, 0, 0, 0} : box;
    }

    public double getSchemeLeft() {
        return bounds[0];
    }

    /**
     * bounds[3] is the largest Y, and that is the bottom because Y grows downward.
     */
    public double getSchemeBottom() {
        return bounds[3];
    }

    public double getSchemeWidth() {
        return bounds[2] - bounds[0];
    }

    public double getSchemeHeight() {
        return bounds[3] - bounds[1];
    }
}
