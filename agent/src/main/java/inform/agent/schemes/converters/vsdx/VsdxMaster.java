/*
 * Holds a master's ID and name with the shapes read from its contents parts.
 */
package inform.agent.schemes.converters.vsdx;

/**
 * A master of the document and its shapes; instances on pages name it by ID.
 */
public class VsdxMaster {
    public String ID, NameU;
    public VsdxShapes shapes = new VsdxShapes();
}
