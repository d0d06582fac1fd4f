/*
 * A graphic with only the base fields and shape type 217. It adds no tags.
 */
package inform.agent.schemes;

/**
 * A place in a block that refers to an attribute of the insert; it is not drawn itself.
 */
public class AttributeRef extends BaseGraphic {

    @Override
    public int shapeType() {
        return 217;
    }
}
