/*
 * Plain holder filled by VsdxParser through reflection: a public String field is set whenever a
 * cell's N equals the field's name, so renaming one of these fields stops that cell from being
 * read, without any error.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.SchemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape of a page or master as the file gives it: the values of its cells (named as the cells;
 * null where neither the shape, its master nor its styles give one), its Character rows, Geometry
 * sections, fill gradient, embedded data and, for a group, its shapes.
 */
public class VsdxShape {
    /**
     * Taken from the Shape element's attributes, never from cells.
     */
    public String ID, Name, Type;

    public String FillForegnd, FillForegndTrans, FillBkgnd, FillPattern;
    public String FillGradientEnabled, FillGradientDir, FillGradientAngle;
    public String LineColor, LineColorTrans, LineWeight, LinePattern, LineCap;
    public String BeginArrow, BeginArrowSize, EndArrow, EndArrowSize;
    public String QuickStyleVariation, QuickStyleFillColor, QuickStyleFillMatrix, QuickStyleLineColor,
            QuickStyleLineMatrix, QuickStyleFontColor, QuickStyleFontMatrix;
    public String OneD, ObjType;

    /** The character the theme gives the shape's text; Characters are the rows of its Character section. */
    public VsdxCharacter Character;
    /**
     * Has no initializer and stays null until assigned, while geometries and fillGradient start
     * empty so the parser can add to them directly.
     */
    public List<VsdxCharacter> Characters;
    public List<VsdxGeometry> geometries = new ArrayList<>();
    public VsdxGradientStops fillGradient = new VsdxGradientStops();
    public VsdxForeignData foreignData;
    /** The shapes of a group, null for other shapes. */
    public VsdxShapes shapes;

    public VsdxCharacter findCharacterById(String id) {
        if (Characters != null) {
            for (VsdxCharacter character : Characters) {
                // Linear search by IX; the first match wins.
                if (character.IX.equals(id)) {
                    return character;
                }
            }
        }
        return null;
    }

    public VsdxGeometry findGeometryById(String id) {
        for (VsdxGeometry geometry : geometries) {
            if (geometry.ID.equals(id)) {
                return geometry;
            }
        }
        return null;
    }

    /** A one-dimensional shape (a line or connector: the OneD cell is 1). */
    public boolean isOneD() {
        // E.g. OneD "1" gives true; any other integer gives false.
        return SchemeUtils.convertInt(OneD) == 1;
    }

    /** A connector: ObjType has the routable bit (2). */
    public boolean isConnector() {
        // E.g. ObjType "6" (binary 110) gives true, "4" gives false.
        return (SchemeUtils.convertInt(ObjType) & 2) == 2;
    }
}
