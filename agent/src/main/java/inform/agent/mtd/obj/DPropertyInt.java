/*
 * Plain integer property with a default, used as the base for other integer-valued properties such
 * as DPropertyField. Option flags pick the stored width (signed byte, unsigned byte, short or
 * int), and loading and storing use the same width. Values equal to the default are skipped when
 * option 2 is set. Text output can be hex and can carry a comment supplied by getComment.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyInt extends DProperty
{
public DPropertyInt(DProperty object, String name, int propOptions)
    {
    this(object, name, propOptions, 0);
    }
//-----------------------------------------------------------------------------

public DPropertyInt(DProperty object, String name, int propOptions, int defaultValue)
    {
    super(object, name, propOptions);
    this.defaultValue = defaultValue;
    this.value = defaultValue;
    }
//-----------------------------------------------------------------------------

public int getValue()
    {
    return value;
    }
//-----------------------------------------------------------------------------

public void setValue(int value)
    {
    this.value = value;
    }
//-----------------------------------------------------------------------------

public int getDefaultValue()
    {
    return defaultValue;
    }
//-----------------------------------------------------------------------------

public void setDefaultValue(int defaultValue)
    {
    this.defaultValue = defaultValue;
    // Resets the current value too, so the property reads as default again.
    this.value = defaultValue;
    }
//-----------------------------------------------------------------------------

public void assignValue(Object value)
    {
    this.value = ValueCaster.toInt(value);
    }
//-----------------------------------------------------------------------------

@Override
public boolean isDefault()
    {
    // Without option 2 this is false, so values equal to the default are not skipped on store.
    return checkPropOptions(2) && value == defaultValue;
    }
//-----------------------------------------------------------------------------

@Override
public boolean scriptable()
    {
    // Option 512 keeps a property out of scripting while it holds its default.
    return super.scriptable()
        && (!checkPropOptions(512) || value != defaultValue);
    }
//-----------------------------------------------------------------------------

@Override
public void loadTaggedContent(TaggedReader in) throws IOException
    {
    // Options 262144 and 131072 both select a one-byte form, and 262144 reads it unsigned, so byte
    // 0xFF becomes 255 instead of -1. Option 65536 selects a signed short; otherwise an int is
    // read.
    if(checkPropOptions(131072) || checkPropOptions(262144))
        {
        if(checkPropOptions(262144))
            value = (int)in.getByte() & 0xff;
        else value = (int)in.getByte();
        }
    else if(checkPropOptions(65536))
        value = (int)in.getShort();
    else value = in.getInt();
    }
//-----------------------------------------------------------------------------

@Override
protected void doAssign(DItem source)
    {
    if(checkAssignType(source, this.getClass()))
        this.value = ((DPropertyInt)source).value;
    }
//-----------------------------------------------------------------------------

@Override
public void loadScriptValue(Object obj)
    {
    this.value = ValueCaster.toInt(obj);
    }
//-----------------------------------------------------------------------------

@Override
public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
    {
    // Skips non-storable and default values, so a missing tag means the default.
    if(!isStorable() || isDefault())
        return;

    // Must use the same width as loadTaggedContent. Values outside that range lose their high
    // bits: 256 in byte form reads back as 0.
    if(checkPropOptions(131072) || checkPropOptions(262144))
        {
        if(checkPropOptions(262144))
            out.putInt08(tag, (byte)(value & 0xff));
        else out.putInt08(tag, (byte)value);
        }
    else if(checkPropOptions(65536))
        out.putInt16(tag, (short)value);
    else out.putInt32(tag, value);
    }
//-----------------------------------------------------------------------------

@Override
public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
    // getComment is a hook that returns null here; subclasses such as DPropertyField supply text,
    // which is passed to addComment with the written property.
    String comment = getComment();

    // Option 16384 writes the value in hex.
    addComma(addComment(
        checkPropOptions(16384) ? textContentAddHexProp(textOptions, out, level, name, value)
        : textContentAddProp(textOptions, out, level, name, value),
        comment), needComma);
    return 1;
    }
//-----------------------------------------------------------------------------

protected String getComment()
    {
    // Returns null, so no comment text is supplied unless a subclass overrides this.
    return null;
    }
//-----------------------------------------------------------------------------

protected int value;
protected int defaultValue;
}
