/*
 * Holds an integer property whose values can be named from a table of strings, either by position
 * in mapNames or by the matching entry of mapValues. Values come in as ints, as names through
 * setValue(String) and stringToValue, or from tagged streams whose width is chosen by option
 * flags. storeTaggedContentAs writes them back in the same width and skips them when isDefault
 * holds. Text output writes the number and appends its mapped name as a comment.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyEnum extends DProperty
{
public DPropertyEnum(DProperty object, String name, int propOptions, String[] mapNames)
    {
    // Without mapValues, a name's position in mapNames is its value, and the default is 0.
    this(object, name, propOptions, 0, null, mapNames);
    }
//-----------------------------------------------------------------------------

public DPropertyEnum(DProperty object, String name, int propOptions, int[] mapValues, String[] mapNames)
    {
    this(object, name, propOptions, 0, mapValues, mapNames);
    }
//-----------------------------------------------------------------------------

public DPropertyEnum(DProperty object, String name, int propOptions, int defaultValue, String[] mapNames)
    {
    this(object, name, propOptions, defaultValue, null, mapNames);
    }
//-----------------------------------------------------------------------------

public DPropertyEnum(DProperty object, String name, int propOptions, int defaultValue, int[] mapValues, String[] mapNames)
    {
    super(object, name, propOptions);
    this.mapValues = mapValues;
    this.mapNames = mapNames;
    this.defaultValue = defaultValue;
    this.value = defaultValue;
    }
//-----------------------------------------------------------------------------

public static String mapValue(int value, String[] mapNames)
    {
    return mapValue(value, null, mapNames);
    }
//-----------------------------------------------------------------------------

public static String mapValue(int value, int[] mapValues, String[] mapNames)
    {
    // With no mapValues the value is used as an index: value 2 with names {"a","b","c"} gives "c",
    // while -1 or 3 give null.
    if(mapValues == null)
        {
        if(0 <= value && value < mapNames.length)
            return mapNames[value];
        return null;
        }

    // Otherwise the first position holding the value picks the name, and a value found in no
    // position gives null.
    for(int index=0; index < mapValues.length; index++)
        {
        if(mapValues[index] == value)
            return mapNames[index];
        }

    return null;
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

public void setValue(String value)
    {
    // Names are resolved by stringToValue, which throws IllegalArgumentException for text that is
    // neither a name nor an integer.
    this.value = stringToValue(value);
    }
//-----------------------------------------------------------------------------

public void setDefaultValue(int value)
    {
    // Resets the current value as well, so the property reads as default again.
    this.defaultValue = value;
    this.value = value;
    }
//-----------------------------------------------------------------------------

public void assignValue(Object value)
    {
    // Goes through the string form so that both names and numeric text are accepted.
    setValue(ValueCaster.toString(value));
    }
//-----------------------------------------------------------------------------

@Override
public boolean isDefault()
    {
    // Option 2 must be set for a value to count as default; without it, storeTaggedContentAs does
    // not skip a value for equalling the default.
    return checkPropOptions(2) && value == defaultValue;
    }
//-----------------------------------------------------------------------------

@Override
public boolean scriptable()
    {
    // Option 512 keeps the property out of scripting while it still holds its default value.
    return super.scriptable()
        && (!checkPropOptions(512) || value != defaultValue);
    }
//-----------------------------------------------------------------------------

@Override
public void loadTaggedContent(TaggedReader in) throws IOException
    {
    // Option 4096 means the tag carries no payload: its presence alone sets the value to 1,
    // matching storeTaggedContentAs. Options 131072 and 65536 read a signed byte or short;
    // otherwise a full int is read.
    if(checkPropOptions(4096))
        {
        value = 1;
        }
    else if(checkPropOptions(131072))
        {
        value = (int)in.getByte();
        }
    else if(checkPropOptions(65536))
        {
        value = (int)in.getShort();
        }
    else value = in.getInt();
    }
//-----------------------------------------------------------------------------

@Override
protected void doAssign(DItem source)
    {
    // The cast relies on checkAssignType having accepted the source against this class.
    if(checkAssignType(source, this.getClass()))
        this.value = ((DPropertyEnum)source).value;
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
    // Nothing is written for non-storable or default values, so a reader must fall back to the
    // default when the tag is absent.
    if(!isStorable() || isDefault())
        return;

    // The width must match loadTaggedContent, and the byte and short forms keep only the low bits:
    // 300 stored under option 131072 reads back as 44.
    if(checkPropOptions(4096))
        {//stored as an empty tag; its presence is read back as 1
        // Any value other than 1 writes nothing, so it reads back as the value set at
        // construction.
        if(value == 1)
            out.putEmpty(tag);
        }
    else if(checkPropOptions(131072))
        out.putInt08(tag, (byte)value);
    else if(checkPropOptions(65536))
        out.putInt16(tag, (short)value);
    else out.putInt32(tag, value);
    }
//-----------------------------------------------------------------------------

@Override
public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
    // isHexFormat picks hexadecimal text; either way the number is written, not the name.
    if(isHexFormat())
        textContentAddHexProp(textOptions, out, level, name, value);
    else textContentAddProp(textOptions, out, level, name, value);

    String v = mapValue(value);
    if(v != null)
        out.append("/*").append(v).append("*/");

    addComma(out, needComma);
    return 1;
    }
//-----------------------------------------------------------------------------

protected int stringToValue(String value)
    {
    // validIndex holds the first case-insensitive match, which is used only when no exact match
    // exists.
    int validIndex = -1;
    if(!Strings.isVoid(value))
        {
        for(int index=0; index < mapNames.length; index++)
            {
            final String name = mapNames[index];
            // An exact match returns at once, even after an earlier case-insensitive hit: with
            // names {"ab","AB"}, "AB" gives 1.
            if(value.equals(name))
                return mapValues == null ? index : mapValues[index];

            if(validIndex < 0 && value.equalsIgnoreCase(name))
                validIndex = index;
            }
        }

    // With neither kind of match the text must be a decimal integer, so "7" gives 7, while "x" or
    // null raise IllegalArgumentException.
    if(validIndex < 0)
        {
        try
            {
            return Integer.parseInt(value);
            }
        catch(Throwable e)
            {
            throw new IllegalArgumentException("Illegal value \"" + value + "\"");
            }
        }

    // Case-insensitive match: "right" with names {"Left","Right"} and no mapValues gives 1.
    return mapValues == null ? validIndex : mapValues[validIndex];
    }
//-----------------------------------------------------------------------------

protected String mapValue(int value)
    {
    return mapValue(value, mapValues, mapNames);
    }
//-----------------------------------------------------------------------------

protected final int[] mapValues;
/**
 * The lookups index one array by positions of the other, so mapValues and mapNames must be the
 * same length.
 */
protected final String[] mapNames;

/**
 * value is the current value, and defaultValue is what isDefault and scriptable compare it
 * against.
 */
protected int value;
protected int defaultValue;
}
