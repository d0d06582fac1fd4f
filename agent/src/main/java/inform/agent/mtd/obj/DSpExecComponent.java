/*
 * Reads and writes the tagged binary form of a non-visual component whose properties name a stored
 * procedure, database and search nodes, a result type and kind, and two parameter collections.
 * loadTaggedContent reads tags until a zero tag. It sends tags 40 to 50 to the matching property
 * and hands every other tag to the base class. storeTaggedContent fills header slots and writes
 * each property back under the same tag. The two parameter collections travel as nested
 * sub-streams and are written only when non-empty, so loading must cope with their absence.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSpExecComponent extends NonVisualComponent
{


    /**
     * Each property reads its own value from the stream, so the tag alone picks the target. Tags
     * 45 and 50 get a sub-stream reader because their content is a nested block. Unknown tags go
     * to super.loadTag, so inherited fields are read in this same loop.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        while ((tag = in.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 42:
                    description.loadTaggedContent(in);
                    break;
                case 40:
                    storedProcName.loadTaggedContent(in);
                    break;
                case 41:
                    obsoleteDatabase.loadTaggedContent(in);
                    break;
                case 49:
                    databaseNode.loadTaggedContent(in);
                    break;
                case 43:
                    type.loadTaggedContent(in);
                    break;
                case 44:
                    searchNode.loadTaggedContent(in);
                    break;
                case 45:
                    searchParameters.loadTaggedContent(in.getSubStreamReader());
                    break;
                case 46:
                    resultDataType.loadTaggedContent(in);
                    break;
                case 47:
                    resultKind.loadTaggedContent(in);
                    break;
                case 48:
                    resultTableNode.loadTaggedContent(in);
                    break;
                case 50:
                    loadParameters(in.getSubStreamReader());
                    break;
                // ----- унаследованные
                default:
                    super.loadTag(in);
            }
        }
    }

    /**
     * Walks the block stored under tag 50 until its zero tag. Only inner tag 1 is acted on; it
     * carries the stored-procedure parameter list as a further sub-stream.
     */
    private void loadParameters(TaggedReader reader) throws IOException
    {
        int tag;
        while ((tag = reader.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 1:
                    spParameters.loadTaggedContent(reader.getSubStreamReader());
                    break;
            }
        }
    }

    /**
     * header[0] uses super.type because this class declares its own type field, which shadows the
     * inherited one and holds the "storedProc"/"delete" choice.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter writer) throws IOException
    {
        header[0] = super.type.value;
        header[1] = id.value;
        header[6] = options;

        description.storeTaggedContentAs(42, writer);
        storedProcName.storeTaggedContentAs(40, writer);
        obsoleteDatabase.storeTaggedContentAs(41, writer);
        databaseNode.storeTaggedContentAs(49, writer);
        type.storeTaggedContentAs(43, writer);
        searchNode.storeTaggedContentAs(44, writer);
        resultDataType.storeTaggedContentAs(46, writer);
        resultKind.storeTaggedContentAs(47, writer);
        resultTableNode.storeTaggedContentAs(48, writer);
        // Empty collections are not written at all; on loading, a missing tag leaves the
        // collection as constructed.
        if (!spParameters.isEmpty())
            spParameters.storeTaggedContentAsNonEmptyStream(50, writer);
        if (!searchParameters.isEmpty())
            searchParameters.storeTaggedContentAsNonEmptyStream(45, writer);
    }

    /**
     * Names handed to the type enum property below; kinds serves resultKind in the same way.
     */
    public static final String[] types =
    {
        "storedProc", "delete"
    };

    public static final String[] kinds =
    {
        "none", "value", "dataSet", "parameters"
    };

    public static final String[] paramTypes =
    {
        "spptIn", "spptInOut", "spptOut"
    };

    protected final DPropertyNodeRef searchNode = new DPropertyNodeRef(this, "searchNode", 2);
    protected final DPropertyNodeRef databaseNode = new DPropertyNodeRef(this, "databaseNode", 2);
    protected final DPropertyEnum resultDataType = new DPropertyEnum(this, "resultDataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
    protected final DParametersSp spParameters = new DParametersSp(this);
    protected final DParametersMap searchParameters = new DParametersMap(this);
    /**
     * Shadows the inherited type field, so code that needs the inherited value must reach it
     * through super.
     */
    protected final DPropertyEnum type = new DPropertyEnum(this, "type", 32770, types);
    protected final DPropertyDouble obsoleteDatabase = new DPropertyDouble(this, "obsoleteDatabase", 2);
    protected final DPropertyNodeRef resultTableNode = new DPropertyNodeRef(this, "resultTableNode", 2);
    protected final DPropertyEnum resultKind = new DPropertyEnum(this, "resultKind", 32770, kinds);
    protected final DPropertyString storedProcName = new DPropertyString(this, "storedProcName", 2097154);

    /**
     * Passes the fixed value 501 to the base constructor together with the caller's id and
     * options.
     */
    public DSpExecComponent(int id, int options)
    {
        super(501, id, options);
    }

}
