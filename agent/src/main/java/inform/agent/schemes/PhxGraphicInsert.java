/*
 * Reads and writes an insert of a library primitive: its library and source IDs, name, caption,
 * parameter values, attribute objects and an optional stored primitive block. Parameters and
 * attributes arrive as one tag each and are appended in order. Attributes and the stored block are
 * whole objects read through the parser, and each is linked back to the insert through ParentGB.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An insert of a library primitive (LibID, SourceID) with its own parameter values and
 * attributes. A primitive block stored with the insert itself is drawn instead of the library's.
 */
public class PhxGraphicInsert extends BaseGraphic {
    public double LibID;
    public double SourceID;
    public String SourceName;
    public StringProperties StringProps = new StringProperties();
    public ArrayList<PrimParam> BlockParams = new ArrayList<>();
    public ArrayList<BaseGraphic> Attributes = new ArrayList<>();

    private GraphicBlock internalPrimGraphicBlock;

    public GraphicBlock getInternalPrimGraphicBlock() {
        return internalPrimGraphicBlock;
    }

    @Override
    public int shapeType() {
        return 207;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 221: LibID = reader.getDouble(); SourceID = reader.getDouble(); break;
            case 222: SourceName = reader.getString(); break;
            case 223: StringProps.Caption = reader.getString(); break;
            case 224: BlockParams.add(SchemeParser.readParam(reader.getStreamReader())); break;
            // The parser's result is used at once, so this tag must hold an object the parser can
            // read.
            case 225: BaseGraphic attribute = parser.readObject(reader.getStreamReader());
                attribute.ParentGB = this;
                Attributes.add(attribute);
                break;
            // The cast requires the stored object to be a GraphicBlock or a subclass of it, or a
            // ClassCastException is thrown; a second such tag replaces the first.
            case 226: internalPrimGraphicBlock = (GraphicBlock) parser.readObject(reader.getStreamReader());
                internalPrimGraphicBlock.ParentGB = this;
                break;
            default: super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putRaw(221, SchemeParser.toBytes(LibID, SourceID));
        SchemeParser.putString(writer, 222, SourceName);
        SchemeParser.putString(writer, 223, StringProps.Caption);
        for (PrimParam param : BlockParams) {
            writer.putRaw(224, SchemeParser.paramToBytes(param));
        }
        for (BaseGraphic attribute : Attributes) {
            writer.putRaw(225, SchemeParser.objectToBytes(attribute));
        }
        // Written last and only when present, so an insert without a stored block reads back with
        // the getter returning null.
        if (internalPrimGraphicBlock != null) {
            writer.putRaw(226, SchemeParser.objectToBytes(internalPrimGraphicBlock));
        }
    }
}
