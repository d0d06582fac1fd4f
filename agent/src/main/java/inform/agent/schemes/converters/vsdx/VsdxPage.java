/*
 * Holds a page's ID, name, background flag and the shapes read from its contents.
 */
package inform.agent.schemes.converters.vsdx;

/**
 * A page (or background page) of the document and its shapes.
 */
public class VsdxPage {
    public String ID, Name;
    public boolean background;
    public VsdxShapes shapes = new VsdxShapes();
}
