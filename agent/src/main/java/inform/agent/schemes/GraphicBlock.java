/*
 * Reads and writes a block together with its parameters and nested objects, going through the
 * parser again for each child. Each parameter and each child travels as its own tag. The order in
 * the stream is therefore the order of the lists, and readTag appends entries as the tags arrive.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A group of objects drawn together. A block taken from a library names it by LibID and
 * SourceID. MinPt/MaxPt are the bounds of the objects in the block's own coordinates, as the
 * engine computes them.
 */
public class GraphicBlock extends BaseGraphic {
    public ArrayList<BaseGraphic> Objects = new ArrayList<>();
    public ArrayList<PrimParam> BlockParams = new ArrayList<>();
    public double LibID;
    public double SourceID;
    public double MinPtX;
    public double MinPtY;
    public double MaxPtX;
    public double MaxPtY;

    @Override
    public int shapeType() {
        return 206;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 191: LibID = reader.getDouble(); SourceID = reader.getDouble(); break;
            case 192: BlockParams.add(SchemeParser.readParam(reader.getStreamReader())); break;
            // Each child is a complete object in its own sub-stream. A null result is dropped, and
            // each child that is kept points back to this block through ParentGB.
            case 193: BaseGraphic child = parser.readObject(reader.getStreamReader());
                if (child != null) {
                    child.ParentGB = this;
                    Objects.add(child);
                }
                break;
            default: super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putRaw(191, SchemeParser.toBytes(LibID, SourceID));
        for (PrimParam param : BlockParams) {
            writer.putRaw(192, SchemeParser.paramToBytes(param));
        }
        // Children are written after the parameters; readTag does not depend on this order,
        // because each tag goes to its own list.
        for (BaseGraphic child : Objects) {
            writer.putRaw(193, SchemeParser.objectToBytes(child));
        }
    }
}
