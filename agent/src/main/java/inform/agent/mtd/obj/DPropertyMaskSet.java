/*
 * Enum property whose value is a set of bit masks combined with OR. Text input lists mask names
 * separated by spaces, commas, semicolons or brackets. Text output writes the value in hex,
 * followed by the names of the masks it contains as a comment.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;

public class DPropertyMaskSet extends DPropertyEnum
{
public DPropertyMaskSet(DProperty object, String name, int propOptions, int defaultValue, int[] mapValues, String[] mapNames)
    {
    super(object, name, propOptions, defaultValue, mapValues, mapNames);
    }
//-----------------------------------------------------------------------------

public DPropertyMaskSet(DProperty object, String name, int propOptions, int[] mapValues, String[] mapNames)
    {
    super(object, name, propOptions, mapValues, mapNames);
    }
//-----------------------------------------------------------------------------

@Override
public void setValue(String value)
    {
    // Starts from 0 and ORs in each word resolved by stringToValue. "[Bold, Italic]" with
    // mapValues {1,2} and names {"Bold","Italic"} gives 3, and a numeric word such as 4 is ORed in
    // as is.
    this.value = 0;
    for(int start = skipSeparators(value, 0), count = value.length(); start < count; start = skipSeparators(value, start))
        {
        int end = nextWord(value, start);
        if(end != start)
            {
            int v = stringToValue(value.substring(start, end));
            start = end;
            this.value |= v;
            }
        }
    }
//-----------------------------------------------------------------------------

@Override
public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
    textContentAddHexProp(textOptions, out, level, name, value);

    boolean comma = false;
    // A mask is named only if all its bits are set and none overlap a mask already named, so
    // earlier entries win: with mapValues {3,1} and value 3, only the first name appears.
    for(int i=0, applyedMask=0; i < mapValues.length; i++)
        {
        int mask = mapValues[i];
        if((value & mask) == mask && (applyedMask & mask) == 0)
            {
            applyedMask |= mask;
            if(comma)
                {
                out.append(", ");
                }
            else
                {
                out.append("/*");
                comma = true;
                }
            // A mask without a name is written as its position in hex.
            String v = mapValue(mask);
            if(!Strings.isVoid(v))
                out.append(v);
            else out.append(Integer.toHexString(i));
            }
        }

    // The comment is closed only if one was opened.
    if(comma)
        out.append("*/");
    addComma(out, needComma);
    return 1;
    }
//-----------------------------------------------------------------------------

private static final int skipSeparators(String name, int offset)
    {
    // Returns the first position at or after offset that is not a separator, or the length if
    // none.
    for(final int count = name.length(); offset < count; offset++)
        {
        switch(name.charAt(offset))
            {
            case ' ':
            case ',':
            case ';':
            case '[':
            case ']':
                continue;
            default:
                return offset;
            }
        }
    return offset;
    }
//-----------------------------------------------------------------------------

private static final int nextWord(String name, int offset)
    {
    // Returns the first separator at or after offset, or the length, so start..end spans one word.
    for(final int count = name.length(); offset < count; offset++)
        {
        switch(name.charAt(offset))
            {
            case ' ':
            case ',':
            case ';':
            case '[':
            case ']':
                return offset;
            }
        }
    return offset;
    }
//-----------------------------------------------------------------------------
}
