/*
 * Maps a smart field through a uid, a field id and a field name. They are written under tags 1, 2
 * and 3 and read back by tag, so the order of entries does not matter on load.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSmartFieldMap extends DObject {
    public DSmartFieldMap(DProperty object, String name) {
        super(object, name);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 1: uid.loadTaggedContent(in); break;
                case 2: field.loadTaggedContent(in);  break;
                // Tags other than 1 to 3 match no case, and the loop takes no action for them.
                case 3: fieldName.loadTaggedContent(in);   break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        uid.storeTaggedContentAs(1, out);
        field.storeTaggedContentAs(2, out);
        fieldName.storeTaggedContentAs(3, out);
    }

    @Override
    public boolean isDefault() {
        // Properties that are not storable are skipped, so only a stored value that differs from
        // its default makes the map non-default.
        for (DProperty p : properties) {
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    protected final DPropertyInt uid = new DPropertyInt(this, "uid", 32770);
    /**
     * Registered under the property name fieldID, not field.
     */
    protected final DPropertyInt field = new DPropertyInt(this, "fieldID", 32770);
    protected final DPropertyString fieldName = new DPropertyString(this, "fieldName", 2097154);
}
