/*
 * Reads one Geometry section into a shape. It finds or creates the geometry whose ID matches the
 * section's IX. Cell children of the section set that geometry's NoFill, NoLine and NoShow flags.
 * Every other child element is a path row, matched by IX, with its own X, Y and A to E cells
 * copied as raw strings.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * "Geometry" section parser
 */
public class VsdxGeometryParser extends VsdxRowsSectionParser {
    VsdxGeometryParser(VsdxParser vsdxParser, Element geometryNode) {
        super(vsdxParser, geometryNode);
    }

    /**
     * There are no null checks here, so the section node must exist and shape.geometries must
     * already be a list. Reusing a geometry found by IX lets a later section with the same IX
     * update it instead of adding a second one.
     */
    void parse(VsdxShape shape) {
        Element geometrySection = getSectionNode();
        NodeList rows = geometrySection.getChildNodes();
        String geometryIX = geometrySection.getAttribute("IX");
        VsdxGeometry geometry = shape.findGeometryById(geometryIX);
        if (geometry == null) {
            geometry = new VsdxGeometry(shape);
            geometry.ID = geometryIX;
            shape.geometries.add(geometry);
        }

        for (int i = 0; i < rows.getLength(); i++) {
            if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element item = (Element) rows.item(i);
                // Direct Cell children hold flags for the whole geometry, and any other element
                // tag is treated as a path row.
                if (item.getTagName().equals("Cell")) {
                    String cellValue = item.getAttribute("V");
                    switch (item.getAttribute("N")) {
                        case "NoFill":
                            geometry.NoFill = cellValue;
                            break;
                        case "NoLine":
                            geometry.NoLine = cellValue;
                            break;
                        case "NoShow":
                            geometry.NoShow = cellValue;
                            break;
                        default:
                            break;
                    }
                } else {
                    String rowId = item.getAttribute("IX");
                    // Rows are matched by IX within this geometry. A repeated IX updates the
                    // existing row and keeps the position it already has in the list.
                    VsdxGeometryRow row = geometry.findRowById(rowId);
                    if (row == null) {
                        row = new VsdxGeometryRow();
                        row.ID = rowId;
                        if (geometry.rows == null) {
                            geometry.rows = new ArrayList<>();
                        }
                        geometry.rows.add(row);
                    }
                    // Both attributes are overwritten every time the row is seen. DOM getAttribute
                    // returns an empty string for an absent attribute, so a missing Del or T
                    // replaces any earlier value.
                    row.Del = item.getAttribute("Del");
                    row.T = item.getAttribute("T");
                    NodeList cells = item.getChildNodes();
                    for (int j = 0; j < cells.getLength(); j++) {
                        if (cells.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            Element cell = (Element) cells.item(j);
                            String cellValue = cell.getAttribute("V");
                            switch (cell.getAttribute("N")) {
                                case "X":
                                    row.X = cellValue;
                                    break;
                                case "Y":
                                    row.Y = cellValue;
                                    break;
                                case "A":
                                    row.A = cellValue;
                                    // A and E are the only cells whose F formula is kept, passed
                                    // through VsdxUtils.validateFunction. The other cells store
                                    // only V, and unknown cell names are ignored.
                                    row.FunctionA = VsdxUtils.validateFunction(cell.getAttribute("F"));
                                    break;
                                case "B":
                                    row.B = cellValue;
                                    break;
                                case "C":
                                    row.C = cellValue;
                                    break;
                                case "D":
                                    row.D = cellValue;
                                    break;
                                case "E":
                                    row.E = cellValue;
                                    row.FunctionE = VsdxUtils.validateFunction(cell.getAttribute("F"));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
}
