/*
 * Reads the rows of a shape's Character section into the shape's list of character rows. Each row
 * element is matched by its IX attribute against the rows the shape already holds, and a new row
 * is created only when there is no match. The row's named cells are then copied onto the row's
 * fields as raw strings.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * "Characters" section parser
 */
public class VsdxCharacterParser extends VsdxRowsSectionParser {
    VsdxCharacterParser(VsdxParser vsdxParser, Element characterNode) {
        super(vsdxParser, characterNode);
    }

    /**
     * Returns without changes for a null shape, a missing section, or a section with no children.
     * In those cases the Characters list is not even created.
     */
    public void parse(VsdxShape shape) {
        if (shape == null) {
            return;
        }
        Element characterSection = getSectionNode();
        if (characterSection == null) {
            return;
        }
        NodeList childNodes = characterSection.getChildNodes();
        if (childNodes == null) {
            return;
        }
        int cnt = childNodes.getLength();
        if (cnt == 0) {
            return;
        }
        if (shape.Characters == null) {
            shape.Characters = new ArrayList<>();
        }
        for (int i = 0; i < cnt; i++) {
            Node item = childNodes.item(i);
            // Whitespace text and other non-element nodes between rows are skipped.
            if (item != null && item.getNodeType() == Node.ELEMENT_NODE) {
                NodeList cells = item.getChildNodes();
                if (cells != null) {
                    String IX = ((Element) item).getAttribute("IX");
                    // Reusing an existing row means that a second section with the same IX
                    // overwrites only the cells it lists and keeps the rest.
                    VsdxCharacter row = shape.findCharacterById(IX);
                    if (row == null) {
                        row = new VsdxCharacter();
                        row.IX = IX;
                        shape.Characters.add(row);
                    }
                    int cntj = cells.getLength();
                    for (int j = 0; j < cntj; j++) {
                        if (cells.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            Element cell = (Element) cells.item(j);
                            String cellValue = cell.getAttribute("V");
                            // Dispatches on the cell name and stores the V attribute unparsed.
                            // Names not listed here are ignored, and "DblUnderline" is stored in
                            // DoubleULine.
                            switch (cell.getAttribute("N")) {
                                case "Font":
                                    row.Font = cellValue;
                                    break;
                                case "Size":
                                    row.Size = cellValue;
                                    break;
                                case "Style":
                                    row.Style = cellValue;
                                    break;
                                case "Color":
                                    row.Color = cellValue;
                                    break;
                                case "Case":
                                    row.Case = cellValue;
                                    break;
                                case "Strikethru":
                                    row.Strikethru = cellValue;
                                    break;
                                case "Pos":
                                    row.Pos = cellValue;
                                    break;
                                case "DblUnderline":
                                    row.DoubleULine = cellValue;
                                    break;
                                case "DoubleStrikethrough":
                                    row.DoubleStrikethrough = cellValue;
                                    break;
                                case "FontScale":
                                    row.FontScale = cellValue;
                                    break;
                                case "ColorTrans":
                                    row.ColorTrans = cellValue;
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
