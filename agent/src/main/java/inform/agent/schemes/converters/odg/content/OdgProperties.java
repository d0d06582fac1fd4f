/*
 * Holds the shape an ODG element maps to and its style attributes; LinkedHashMap keeps the
 * attributes in insertion order.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.BaseShape;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Style attributes of an ODG element (attribute name to value), and the shape they belong to.
 */
public class OdgProperties {
    protected BaseShape shape;
    protected final Map<String, String> styles = new LinkedHashMap<>();
}
