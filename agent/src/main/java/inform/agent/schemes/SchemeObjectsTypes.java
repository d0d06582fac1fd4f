/*
 * Classifies the shape type codes that SchemeParser maps to classes.
 */
package inform.agent.schemes;

/**
 * Groups of shape type codes (BaseGraphic.shapeType()).
 */
public class SchemeObjectsTypes {

    public static boolean ObjTypeIsLayer(int type) {
        return type == 200;
    }

    /**
     * Text blocks and attributes.
     */
    public static boolean ObjTypeIsText(int type) {
        // These are 208 Paragraph, 215 Attribute and 216 AttributeDef; AttributeRef (217) is not
        // counted.
        return type == 208 || type == 215 || type == 216;
    }
}
