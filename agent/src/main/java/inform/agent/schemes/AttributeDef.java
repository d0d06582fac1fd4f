/*
 * Marks an attribute definition with its own shape type, 216. Everything else comes from
 * Attribute.
 */
package inform.agent.schemes;

/**
 * The definition of an attribute inside a library block; inserts of the block carry the values.
 */
public class AttributeDef extends Attribute {

    @Override
    public int shapeType() {
        return 216;
    }
}
