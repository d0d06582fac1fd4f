/*
 * String property whose constructor and setValue pass values through Empty.notNull; it is loaded
 * and stored as ANSI, Unicode or the default string form depending on option flags. Loading turns
 * any text containing NUL characters into an escaped, quoted literal and sets option 0x400000.
 * That flag makes storeTextContent write the value directly instead of through textContentAddProp.
 * Values equal to the default are skipped on store when option 2 is set.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.common.Empty;

import java.io.IOException;

public class DPropertyString extends DProperty
{
public DPropertyString(DProperty object, String name, int propOptions)
    {
    this(object, name, propOptions, "");
    }
//-----------------------------------------------------------------------------

public DPropertyString(DProperty object, String name, int propOptions, String defaultValue)
    {
    super(object, name, propOptions);
    this.defaultValue = this.value = Empty.notNull(defaultValue);
    }
//-----------------------------------------------------------------------------

public String getValue()
    {
    return value;
    }
//-----------------------------------------------------------------------------

public void setValue(String value)
    {
    this.value = Empty.notNull(value);
    }
//-----------------------------------------------------------------------------

public void assignValue(Object value)
    {
    // Unlike setValue, this stores what ValueCaster returns without passing it through
    // Empty.notNull.
    this.value = ValueCaster.toString(value);
    }
//-----------------------------------------------------------------------------

@Override
public boolean isEmpty()
    {
    // Emptiness is judged by Strings.isVoid; DPropertyTabAction uses it to leave out caption and
    // hint.
    return Strings.isVoid(value);
    }
//-----------------------------------------------------------------------------

@Override
public boolean isDefault()
    {
    // Without option 2 a string never counts as default.
    if(!checkPropOptions(2))
        return false;

    // A null value counts as default; otherwise it must equal a non-null default exactly, case
    // included.
    if(value == null)
        return true;

    if(defaultValue == null)
        return false;

    return value.equals(defaultValue);
    }
//-----------------------------------------------------------------------------

@Override
public void loadTaggedContent(TaggedReader in) throws IOException
    {
    // Option 524288 selects ANSI and 1048576 Unicode, the same choice storeTaggedContentAs makes.
    if(checkPropOptions(524288))
        value = in.getAnsi();
    else if(checkPropOptions(1048576))
        value = in.getUnicode();
    else value = in.getString();

    // Only the first NUL matters: it triggers one escaping pass over the whole string, and then
    // the loop stops.
    for(int index=0, count=value.length(); index < count; index++)
        {
        char ch = value.charAt(index);
        if(ch == 0)
            {//a string containing NUL characters is kept as an escaped, quoted literal
            StringBuilder s = new StringBuilder();
            s.append('\"');
            for(int i=0; i < count; i++)
                {
                ch = value.charAt(i);
                switch(ch)
                    {
                    case '\"': s.append("\\\""); break;
                    case '\'': s.append("\\\'"); break;
                    case '\\': s.append("\\\\"); break;
                    case '\b': s.append("\\b"); break;
                    case '\f': s.append("\\f"); break;
                    case '\n': s.append("\\n"); break;
                    case '\r': s.append("\\r"); break;
                    case '\t': s.append("\\t"); break;
                    default:
                        // Other control characters become \0x with two hex digits, so NUL itself
                        // becomes \0x00.
                        if(ch < 32) s.append("\\0x").append(String.format("%02x", (int)ch));
                        else s.append(ch);
                    }
                }
            s.append('\"');

            value = s.toString();
            // 0x400000 is the same flag as 4194304 tested in storeTextContent, so the already
            // quoted literal is written unchanged.
            propOptions |= 0x400000;
            break;
            }
        }
    }
//-----------------------------------------------------------------------------

@Override
protected void doAssign(DItem source)
    {
    if(checkAssignType(source, this.getClass()))
        this.value = ((DPropertyString)source).value;
    }
//-----------------------------------------------------------------------------

@Override
public void loadScriptValue(Object obj)
    {
    this.value = ValueCaster.toString(obj);
    }
//-----------------------------------------------------------------------------

@Override
public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
    {
    // Default and non-storable values write no tag.
    if(!isStorable() || isDefault())
        return;
    if(checkPropOptions(524288))
        out.putAnsi(tag, value);
    else if(checkPropOptions(1048576))
        out.putUnicode(tag, value);
    else out.putString(tag, value);
    }
//-----------------------------------------------------------------------------

@Override
public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
    // Option 4194304 appends name and value directly, bypassing textContentAddProp formatting;
    // other values go through textContentAddProp.
    if(checkPropOptions(4194304))
        addComma(addTextShiftLn(textOptions, out, level).append(name).append(": ").append(value), needComma);
    else addComma(
        textContentAddProp(textOptions, out, level, name, value), needComma);
    return 1;
    }
//-----------------------------------------------------------------------------

protected String value;
protected String defaultValue;
}
