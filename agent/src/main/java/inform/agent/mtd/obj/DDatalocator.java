/*
 * Reads and writes a non-visual component that names a datasource field and holds two lists of
 * field references, using tag-numbered records. loadTaggedContent handles tags until tag 0 and
 * passes unknown ones to the inherited loadTag. storeTaggedContent writes each handled value back
 * under the tag it is read from.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DDatalocator extends NonVisualComponent {

    public DDatalocator(int id, int options) {
        super(502, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 40:
                    dlDescription.loadTaggedContent(in);
                    break;
                case 41:
                    in.skip();
                    // The data after the skipped 41 marker is a packed block of little-endian
                    // 4-byte field ids, one DFieldRef per id. Its length must be a multiple of 4,
                    // since a trailing partial group makes ByteBuffer.wrap throw. Example: bytes
                    // 05 00 00 00 07 00 00 00 give refs 5 and 7.
                    byte[] subStreamData = in.getSubStreamData();
                    for (int offset = 0; offset < subStreamData.length; offset += 4) {
                        DFieldRef refField = new DFieldRef(this);
                        refFieldsArr.properties.add(refField);

                        ByteBuffer buf = ByteBuffer.wrap(subStreamData, offset, 4);
                        buf.order(ByteOrder.LITTLE_ENDIAN);
                        refField.setValue(buf.getInt());
                    }
                    break;
                case 159:
                    byte[] raw = in.getRaw();
                    // The record is exactly two little-endian ints: the datasource id at byte 0
                    // and the field id at byte 4. Any other length is rejected.
                    if (raw.length != 8)
                        throw new InformException("Invalid TAG_DATASOURCE_FIELD_REF");
                    datasourceID.value = LittleEndian.getInt(raw, 0);
                    datasourceFieldID.value = LittleEndian.getInt(raw, 4);
                    break;
                case 162:
                    datasourceNamespace.loadTaggedContent(in);
                    break;
                case 163:
                    // Unlike tag 41, each 163 tag carries a single field id and appends one entry
                    // to fields.
                    DFieldRef field = new DFieldRef(this);
                    fieldsArr.properties.add(field);
                    field.setValue(in.getInt());
                    break;
                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        header[0] = type.value;
        header[1] = id.value;
        header[6] = options;

        if (!dlDescription.isDefault())
            dlDescription.storeTaggedContentAs(40, out);
        // Both ids go out together as one 8-byte record when either differs from its default,
        // which matches the fixed-length check on load.
        if (!datasourceID.isDefault() || !datasourceFieldID.isDefault()) {
            byte[] raw = new byte[8];
            LittleEndian.setInteger(datasourceID.value, raw, 0);
            LittleEndian.setInteger(datasourceFieldID.value, raw, 4);
            out.putRaw(159, raw);
        }
        datasourceNamespace.storeTaggedContentAs(162, out);

        for (DProperty p : fieldsArr.properties) {
            out.putInt32(163, ((DFieldRef) p).fieldId.value);
        }

        ByteBuffer refFieldIds = ByteBuffer.allocate(4 * refFieldsArr.properties.size());
        refFieldIds.order(ByteOrder.LITTLE_ENDIAN);
        for (DProperty p : refFieldsArr.properties) {
            refFieldIds.putInt(((DFieldRef) p).fieldId.getValue());
        }
        // The empty 41 marker followed by the packed 202 block mirrors the load path, which skips
        // 41 and then reads the sub-stream. Both are written even when refFields is empty, giving
        // a zero-length block.
        out.putEmpty(41);
        out.putRaw(202, refFieldIds.array());
    }

    protected DPropertyDatasource datasourceNamespace = new DPropertyDatasource(this, "datasourceNamespace");
    protected final DPropertyString dlDescription = new DPropertyString(this, "dlDescription",
            524290, "");
    protected DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    protected DPropertyField datasourceFieldID = new DPropertyField(this, "datasourceFieldID", 0, datasourceID);
    protected final DArray fieldsArr = new DArray(this, "fields", 0, DFieldRef::new);
    protected final DArray refFieldsArr = new DArray(this, "refFields", 0, DFieldRef::new);
}
