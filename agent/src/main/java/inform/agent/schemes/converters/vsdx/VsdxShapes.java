/*
 * Wraps a shape list that starts empty, never null.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

/**
 * The shapes of a page, a master or a group, in file order.
 */
public class VsdxShapes {
    public List<VsdxShape> shapes = new ArrayList<>();
}
