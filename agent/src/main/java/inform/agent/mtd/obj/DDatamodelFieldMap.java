/*
 * Maps a source datasource and field to a destination datasource and field as four int ids. They
 * are loaded from tags 1–4 and written back under the same tags in that order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatamodelFieldMap extends DObject {

    public DDatamodelFieldMap(DProperty parent, String name) {
        super(parent, name);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // Reading stops at tag 0; tags other than 1–4 are not assigned to any property.
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                case 1:
                    souDatasource.loadTaggedContent(in);
                    break;
                case 2:
                    souDatafield.loadTaggedContent(in);
                    break;
                case 3:
                    destDatasource.loadTaggedContent(in);
                    break;
                case 4:
                    destDatafield.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Each of the four properties is handed to the writer on every store, in the fixed order 1
        // to 4.
        souDatasource.storeTaggedContentAs(1, out);
        souDatafield.storeTaggedContentAs(2, out);
        destDatasource.storeTaggedContentAs(3, out);
        destDatafield.storeTaggedContentAs(4, out);
    }

    /**
     * Tags 1 and 2 hold the source datasource and field ids; tags 3 and 4 hold the destination
     * pair.
     */
    protected final DPropertyInt souDatasource = new DPropertyInt(this, "souDatasourceID", 32770);
    protected final DPropertyInt souDatafield = new DPropertyInt(this, "souDatafieldID", 32770);
    protected final DPropertyInt destDatasource = new DPropertyInt(this, "destDatasourceID", 32770);
    protected final DPropertyInt destDatafield = new DPropertyInt(this, "destDatafieldID", 32770);
}
