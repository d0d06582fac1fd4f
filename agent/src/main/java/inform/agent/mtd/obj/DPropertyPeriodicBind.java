/*
 * Stores a periodic bind as one of three forms chosen by bindType: a datasource and field
 * reference pair (1), a fixed date held as a double (2), or a field id (3). Loading reads one
 * tagged entry, uses its tag as the type and decodes the payload into the matching properties.
 * Storing writes only the entry for the current type, so type 0 writes nothing.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Класс описания свойства расчета периодичности;
 */
public class DPropertyPeriodicBind extends DObject {
    public DPropertyPeriodicBind(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public boolean isDefault() {
        if (! checkPropOptions(2)) {
            return false;
        }
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return bindType.value == 0 || checkPropOptions(2);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        if (! in.next()) {
            return;
        }
        // The local bindType is the tag of the entry just read and shadows the field, which keeps
        // its old value until a decode succeeds.
        byte[] data = in.getStream().readAllBytes();
        int bindType = in.getCurrentTag();

        if (data.length < 1) {
            return;
        }
        try{
            switch (bindType) {
                case 1: {
                    // Needs exactly 8 bytes: refDatasourceId, then refFieldId, each a
                    // little-endian int; with any other length no field changes.
                    if (data.length != 8) return;
                    this.refDatasourceId.value = ByteBuffer
                            .wrap(data, 0, 4)
                            .order(ByteOrder.LITTLE_ENDIAN).getInt();
                    this.refFieldId.value = ByteBuffer
                            .wrap(data, 4, 4)
                            .order(ByteOrder.LITTLE_ENDIAN).getInt();
                } break;

                case 2: date.value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getDouble();   break;
                case 3: fieldId.value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();  break;
                default: return;
            }
        } catch (Exception ignored) {
            return;
        }

        this.bindType.value = bindType;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        if (bindType.value == 1) {

            // refDatasourceId 5 and refFieldId 7 give the bytes 05 00 00 00 07 00 00 00, the
            // layout that case 1 of loading reads back.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(refDatasourceId.value);
            buffer.putInt(refFieldId.value);

            out.putRaw(1, buffer.array());
        }
        else if (bindType.value == 2) {
            date.storeTaggedContentAs(2, out);
        }
        else if (bindType.value == 3) {
            fieldId.storeTaggedContentAs(3, out);
        }
    }

    protected final DPropertyEnum bindType = new DPropertyEnum(this, "bindType", 32770, PERIODIC_BIND_TYPE_NAMES);
    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770, 0);
    protected final DPropertyDouble date = new DPropertyDouble(this, "date", 2, 0.0);
    protected final DPropertyInt refDatasourceId = new DPropertyInt(this, "refDatasourceId", 32770, 0);
    /**
     * refDatasourceId is declared above, so it is already initialized when it is passed here.
     */
    protected DPropertyField refFieldId = new DPropertyField(this, "refFieldId", 32770, refDatasourceId);
}
