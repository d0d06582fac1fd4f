/*
 * Groups a shape's Geometry flags and rows, with a reference to the owning shape and a linear
 * lookup of a row by its IX.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

/**
 * One Geometry section of a shape: its flags and its rows in file order.
 */
public class VsdxGeometry {
    public final VsdxShape shape;
    public String ID;
    public String NoFill, NoLine, NoShow;
    /**
     * Null until assigned, since it has no initializer.
     */
    public List<VsdxGeometryRow> rows;

    public VsdxGeometry(VsdxShape shape) {
        this.shape = shape;
    }

    /**
     * The row whose IX is id, or null (also while the section has no rows).
     */
    public VsdxGeometryRow findRowById(String id) {
        if (rows != null) {
            for (VsdxGeometryRow row : rows) {
                if (row.ID.equals(id)) {
                    return row;
                }
            }
        }
        return null;
    }
}
