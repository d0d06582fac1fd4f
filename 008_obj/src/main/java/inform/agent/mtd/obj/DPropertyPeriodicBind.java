package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds one binding chosen by bindType: 1 is a datasource field reference, 2 a date, 3 a field id,
 * and 0 means none.
 */
public class DPropertyPeriodicBind extends DObject
{
public DPropertyPeriodicBind(DProperty object, String name)
    {
    super(object, name, 2);
    }
//-----------------------------------------------------------------------------

@Override
public boolean isDefault()
    {
    // Without option bit 2 it is never default. Any storable non-default child also makes it
    // non-default.
    if(!checkPropOptions(2))
        return false;

    for(DProperty p : properties)
        {
        if(!p.isDefault() && p.isStorable())
            return false;
        }

    return bindType.value == 0
        || checkPropOptions(2);
    }
//-----------------------------------------------------------------------------

@Override
public void loadTaggedContent(TaggedReader in) throws IOException
    {
    byte[] data = in.getStream().readAllBytes();
    // The tag being read selects the binding type.
    int bindType = in.getCurrentTag();
    if(data.length < 1)
        return;

    // bindType is set only after a successful read. Empty data, a wrong length, an unknown tag or
    // an exception all leave the previous type in place.
    try
        {
        switch(bindType)
            {
            case 1://reference to a datasource field: two little-endian ints
                {
                if(data.length != 8)
                    return;

                ByteBuffer bb = ByteBuffer.wrap(data, 0, 4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                refDatasourceId.value = bb.getInt();

                bb = ByteBuffer.wrap(data, 4, 4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                refFieldId.value = bb.getInt();
                break;
                }
            case 2:
                date.loadTaggedContent(in);
                break;
            case 3:
                fieldId.loadTaggedContent(in);
                break;
            default: return;
            }
        }
    catch(Exception e)
        {
        return;
        }
    this.bindType.value = bindType;
    }
//-----------------------------------------------------------------------------

@Override
public void storeTaggedContent(TaggedWriter out) throws IOException
    {
    // Exactly one tag is written for the active type, and none for 0. The ints use the order and
    // byte order that loading expects, datasource id first.
    if(bindType.value == 1)
        {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(refDatasourceId.value);
        bb.putInt(refFieldId.value);
        out.putRaw(1, bb.array());
        }
    else if(bindType.value == 2)
        date.storeTaggedContentAs(2, out);
    else if(bindType.value == 3)
        fieldId.storeTaggedContentAs(3, out);
    }
//-----------------------------------------------------------------------------

protected final DPropertyEnum bindType = new DPropertyEnum(this, "bindType",
    32770, PERIODIC_BIND_TYPE_NAMES);
/**
 * 32770 here is 0x8000 | 2, the same options as bindType.
 */
protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId",
    32770, 0);

protected final DPropertyDouble date = new DPropertyDouble(this, "date",
    2, 0.0);

protected final DPropertyInt refDatasourceId = new DPropertyInt(this, "refDatasourceId",
    32770, 0);

/**
 * refFieldId resolves its comment through refDatasourceId. That field must therefore be declared
 * earlier, or it would still be null when passed here.
 */
protected DPropertyField refFieldId = new DPropertyField(this, "refFieldId",
    32770, refDatasourceId);
}
