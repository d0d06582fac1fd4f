/*
 * Holds the root of a data-model tree and converts the whole tree to and from one flat tagged
 * stream. storeTaggedContent writes a 150 marker and then every node in pre-order: a type record
 * (tag 3), its parent uid (tag 2) and its own fields. loadTaggedContent reads that list back and
 * attaches each new node to a parent already loaded, found by uid through find, so parents must
 * come before their children. createNode maps a stored type to a node class for both loading and
 * DDatamodelNode.doAssign, and uidGenerator tracks the highest uid seen.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DDatamodel extends DDatamodelNode {

    public DDatamodel(DProperty parent) {
        super(parent, "datamodel", 4, null, "MtdForm.datamodel");
        // Type 1 is what loadTaggedContent requires of the first record, so the root must keep it.
        uid.value = -1;
        nodeType.value = 1;
        unique.setStorable(false);
        dsl = "MtdForm.datamodel";
    }

    public DDatasource findDatasource(int uid) {
        DDatamodelNode node = find(uid);
        return (node instanceof DDatasource) ? (DDatasource) node : null;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        in.get(150);

        // The first type record must be 1, which is the root that storeTagged writes first; the
        // int after it is skipped.
        if (in.getInt(3) != 1) {
            throw new InformException("Неверный формат потока модели данных");
        }
        in.skipInt();

        // Tags before the first node record load into the root. After a record with an unknown
        // type, node is null and every tag up to the next type record is dropped.
        DDatamodelNode node = this;
        Set<Integer> ids = new HashSet<>();

        while (in.next()) {
            if (in.getCurrentTag() == 3) {
                int type = in.getInt();
                int parentUID = in.getInt(2);
                DDatamodelNode parentNode = find(parentUID);
                node = createNode(type, parentNode);
                if (node == null)
                    continue;
                // A parent uid that has not been loaded yet gives a node that is filled but
                // attached nowhere.
                if (parentNode != null) {
                    node.parent.datasources.properties.add(node);
                }
            } else if (node != null) {
                node.loadTag(in);
            }

            // After each tag the generator is raised to the current node's uid when that uid is
            // larger, so later nodes cannot push it below a loaded uid.
            if (node != null && uidGenerator < node.uid.value)
                uidGenerator = node.uid.value;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        out.putEmpty(150);
        storeTagged(this, out);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case 4:
            case 153:
                // Tags 4 and 153 both load parameters, but only 153 is written.
                parameters.loadTaggedContent(in.getSubStreamReader());
                break;
            case 6:
                TaggedReader subIn = in.getSubStreamReader();
                int tag;
                while ((tag = subIn.getNextTag()) != 0) {
                    if (tag == 30) {
                        // Inside the 6 sub-stream, each tag 30 starts one redefined field: its int
                        // is the field id and the field's own content follows.
                        DPropertyDatamodelField field = new DPropertyDatamodelField(this);
                        field.fieldId.value = subIn.getInt();
                        field.loadTaggedContent(subIn);
                        redefinedParams.properties.add(field);
                    }
                }
                break;
            case 50:
                uidGenerator = in.getInt();
                break;
            case 51:
                paramApplying.loadTaggedContent(in);
                break;
            default:
                super.loadTag(in);
        }
    }

    @Override
    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        super.internalStoreTaggedContent(out);
        out.putInt32(50, uidGenerator);
        paramApplying.storeTaggedContentIf(51, out);
        parameters.storeTaggedContentAsNonEmptyStream(153, out);

        if (!redefinedParams.properties.isEmpty()) {
            out.putEmpty(6);
            // Redefined fields go into a separate nested stream. It is flushed before its bytes
            // are written as the raw 202 block after the empty 6 marker, matching the sub-stream
            // read in loadTag.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            for (DProperty field : redefinedParams.properties) {
                field.storeTaggedContent(stream);
            }
            stream.flush();
            out.putRaw(202, data);
        }
    }

    private void storeTagged(DDatamodelNode node, TaggedWriter out) throws IOException {
        node.nodeType.storeTaggedContentAs(3, out);
        // The root has no tree parent and writes -1.
        out.putInt32(2, node.parent != null ? node.parent.uid.value : -1);
        node.internalStoreTaggedContent(out);

        // Children are written after their parent, which is the order loadTaggedContent needs in
        // order to find each parent by uid.
        for (DProperty p : node.datasources.properties) {
            if (p instanceof DDatamodelNode)
                storeTagged((DDatamodelNode) p, out);
        }
    }

    @Override
    protected DDatamodel getDatamodel() {
        return this;
    }

    DDatamodelNode createNode(int nodeType, DDatamodelNode parent) {
        switch (nodeType) {
            case 4:
                return new DDirectoryDatasource(this, parent);
            case 5:
                return new DBuildupDatasource(this, parent);
            case 2:
            case 6:
            case 7:
                return new DDatasource(this, nodeType, parent);
            // Unknown types yield null; loadTaggedContent then ignores that node's tags.
            default:
                return null;
        }
    }

    protected int uidGenerator = 0;
    protected final DPropertyEnum paramApplying = new DPropertyEnum(this, "paramApplying", 32770, PARAM_APPLYING_TO_DATASOURCE_NAMES);
    protected final DParameters parameters = new DParameters(this, DParameters.Kind.Client);
    protected final DArray redefinedParams = new DArray(this, "redefinedParams", 2, DPropertyDatamodelField::new);
}
