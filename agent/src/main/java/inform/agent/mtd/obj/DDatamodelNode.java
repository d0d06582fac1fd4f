/*
 * A node in the data-model tree carries a uid, type, name, description, unique value and access
 * rights, keeps its child nodes in datasources and links directly to its tree parent. loadTag and
 * internalStoreTaggedContent read and write those fields under matching tags, and subclasses
 * extend both. find checks this node and then delegates to datasources. getDatamodel climbs the
 * parent links to the root, which DDatamodel answers with itself. doAssign rebuilds child nodes
 * through that root.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatamodelNode extends DObject {

    public DDatamodelNode(DProperty parent, String name, int options, DDatamodelNode node, String dsl) {
        super(parent, name, options);
        this.parent = node;
        this.dsl = dsl;
    }

    public StringBuilder storeNamedNodes(StringBuilder out) {
        // Children are visited even when this node's own name is not written, and come first, so
        // that a node's text names only constants already defined. The same builder is returned
        // for chaining.
        for (DProperty property : datasources.properties) {
            if (property instanceof DDatamodelNode) {
                ((DDatamodelNode) property).storeNamedNodes(out);
            }
        }
        if (isTextNameStorable()) {
            storeTextContent(4, out, 0, false);
        }
        return out;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            loadTag(in);
        }
    }

    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        uid.storeTaggedContentAs(1, out);
        scriptName.storeTaggedContentAs(5, out);
        description.storeTaggedContentAs(7, out);
        unique.storeTaggedContentAs(8, out);
        accessRights.storeTaggedContentAs(154, out);
    }

    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case 1:
                uid.loadTaggedContent(in);
                break;
            case 5:
                scriptName.loadTaggedContent(in);
                break;
            case 7:
                description.loadTaggedContent(in);
                break;
            case 8:
                unique.loadTaggedContent(in);
                break;
            case 154:
                accessRights.loadTaggedContent(in);
                break;
            default:
                // Unknown tags are kept as unhandled entries instead of being dropped.
                addUnhandled().loadTaggedContent(in);
        }
    }

    /**
     * Returns this node on a uid match; otherwise returns whatever datasources.find gives for the
     * uid.
     */
    protected DDatamodelNode find(int uid) {
        if (this.uid.value == uid)
            return this;
        return datasources.find(uid);
    }

    protected DDatamodel getDatamodel() {
        // Each call goes one level up. A node with no parent that is not a DDatamodel cannot reach
        // the model and throws.
        if (parent != null) {
            return parent.getDatamodel();
        } else {
            throw new InformException("Не найдена модель данных источника");
        }
    }

    @Override
    public void doAssign(DItem obj) {
        // Nothing happens unless the source passes checkAssignType for this class.
        if (checkAssignType(obj, getClass())) {
            DDatamodelNode sourceItem = (DDatamodelNode) obj;
            for (DProperty p : sourceItem.properties) {
                if (p instanceof DDatamodelNode) {
                    DDatamodelNode sourceNode = (DDatamodelNode) p;
                    // Each child node of the source is rebuilt under this node as a new node of
                    // the same stored type, through the model's createNode, and then filled by
                    // assign.
                    DDatamodelNode node = getDatamodel().createNode(sourceNode.nodeType.value, this);
                    node.assign(sourceNode);
                }
            }
            if (sourceItem.scriptModifiedProperties == null || sourceItem.scriptModifiedProperties.isEmpty()) {
                return;
            }
            // Only properties that the source's script changed are copied, matched by name. With
            // no such list, the method returns once the children are copied.
            for (String n : sourceItem.scriptModifiedProperties) {
                DProperty p = propertyByName.get(n);
                DProperty s = sourceItem.propertyByName.get(n);
                p.assign(s);
            }
        }
    }

    protected final DPropertyEnum nodeType = new DPropertyEnum(this, "type", 32772, DATAMODEL_NODE_TYPE_NAMES);
    protected final DPropertyInt uid = new DPropertyInt(this, "uid", 32768);
    protected final DPropertyDouble unique = new DPropertyDouble(this, "unique", 0);
    protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
    protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
    protected final DPropertyString description = new DPropertyString(this, "description", 2097154);
    protected final DDatasources datasources = new DDatasources(this);
    /**
     * Tree parent, separate from the owning property passed to the constructor; null for the root.
     */
    protected final DDatamodelNode parent;
}
