/*
 * Checks OdgStyleGraphicsProperties in both directions. Building it from a shape and its layer
 * gives ODG attribute strings. Building it from a style:graphic-properties element that carries
 * those same attributes gives back the shape's raw field values under the same keys. A second test
 * checks that building properties for a paragraph leaves the shared layer usable by later shapes.
 */
package inform.agent.schemes.converters.odg.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Rectangle;

import java.awt.Color;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class OdgStyleGraphicsPropertiesTest {

    @Test
    void shapeStyleGoesToOdgAndBack() throws Exception {
        Rectangle shape = new Rectangle();
        shape.bColor = new Color(0x33, 0x66, 0xCC);
        shape.lWidth = 0.5;
        shape.PenPattern = 1;
        shape.Transparent = 51;
        PhxLayer layer = new PhxLayer();
        layer.pColor = Color.RED;

        OdgStyleGraphicsProperties odg = new OdgStyleGraphicsProperties(shape, layer);
        assertEquals("#3366cc", odg.styles.get("draw:fill-color"));
        assertEquals("#ff0000", odg.styles.get("svg:stroke-color"));
        // A line width of 0.5 is expected as 0.05cm, while the reading side below gives back the
        // plain 0.5.
        assertEquals("0.05cm", odg.styles.get("svg:stroke-width"));
        assertEquals("80%", odg.styles.get("draw:opacity"));
        assertEquals("Dash", odg.styles.get("draw:stroke-dash"));

        // Attributes are copied one by one from the map, so the element holds exactly what the
        // writing constructor produced.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("style:graphic-properties");
        for (Map.Entry<String, String> style : odg.styles.entrySet()) {
            element.setAttribute(style.getKey(), style.getValue());
        }
        Map<String, String> back = new OdgStyleGraphicsProperties(element).styles;
        assertEquals("#3366cc", back.get("draw:fill-color"));
        assertEquals("0.5", back.get("svg:stroke-width"));
        assertEquals("51", back.get("draw:opacity"));
        assertEquals("1", back.get("draw:stroke"));
    }

    @Test
    void hiddenParagraphBackgroundLeavesTheLayerToOtherShapes() {
        PhxLayer layer = new PhxLayer();
        layer.pColor = Color.RED;
        Paragraph paragraph = new Paragraph();
        paragraph.ShowBackground = false;
        // The result is discarded; only its effect on the layer matters, and the next line checks
        // that through a fresh Rectangle.
        new OdgStyleGraphicsProperties(paragraph, layer);

        assertEquals("#ff0000", new OdgStyleGraphicsProperties(new Rectangle(), layer).styles.get("svg:stroke-color"));
    }
}
