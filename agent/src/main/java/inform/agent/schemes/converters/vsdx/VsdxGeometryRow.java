/*
 * Plain holder of one Geometry row's strings; no value is parsed or checked here.
 */
package inform.agent.schemes.converters.vsdx;

/**
 * One row of a Geometry section (MoveTo, LineTo, ArcTo, NURBSTo, ...): its type T, the Del flag
 * and the cell values; FunctionA and FunctionE keep the formulas of the A and E cells (the
 * polyline and NURBS data).
 */
public class VsdxGeometryRow {
    /**
     * ID holds the row's IX, which findRowById matches.
     */
    public String ID, T, Del;
    public String X, Y, A, B, C, D, E;
    public String FunctionA, FunctionE;
}
