/*
 * Text field that accepts a whole number within a minimum and maximum, and may also accept blank.
 * validateImpl trims, parses and range-checks the value, then rewrites it in canonical form.
 * Changing either bound resizes the field to fit the widest allowed number, and
 * printValidationJavascript emits the matching browser-side check before the base checks.
 */
package com.welvitro.html.form;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;

public class InputInteger extends InputText
{
    public InputInteger()
    {
        setWidth( 12 );
        setMaxLength( 12 );
    }

    @Override
    public String validateImpl()
    {
        String problem = super.validateImpl();
        String n;

        // Errors from the base class take priority. A null value is treated as valid, while a
        // blank value is accepted only if blankAllowed is set.
        if (problem != null)
        {
            return problem;
        }
        else if ( ( n = getValue() ) == null )
        {
            return null;
        }
        else
        {
            n = n.trim();
            if ( n.length() == 0 )
            {
                if (isBlankAllowed())
                    return null;
                else
                    return "Must not leave this field blank.";
            }

            int x;
            try
            {
                // Text that does not parse as an int, including values beyond int range such as
                // "99999999999", is reported as not an integer.
                x = Integer.parseInt( n );
            }
            catch ( Throwable e )
            {
                return "Must be an integer" + (isBlankAllowed() ? " or blank" : "");
            }

            // An in-range value is stored back in canonical form, so "007" becomes "7".
            if ( x >= getMinValue() && x <= getMaxValue() )
            {
                // normalize the value
                setValue(String.valueOf(x));
                return null;
            }
            else
                return "Must be a number between " + getMinValue() + " and " + getMaxValue();
        }
    }

    @Override
    public void printValidationJavascript( HtmlWriter out ) throws IOException
    {
        String quotedName = "\"" + HtmlWriter.quotedEncode( getName() ) + "\"";
        String quotedTitle = "\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"";
        // Emits one statement that stops form submission when validateTextFieldInteger returns
        // true. The name and title are quoted and encoded as JavaScript string literals, and the
        // bounds are passed as plain numbers.
        out.println( "if ( validateTextFieldInteger( form, " +
                quotedName + ", " +
                quotedTitle + ", " +
                getMinValue() + ", " +
                getMaxValue() + " ) ) return false;" );
        super.printValidationJavascript( out );
    }

    public int getIntValue( int defaultValue )
    {
        // Parsing is left to NumberUtils.parseInteger, which is given the supplied fallback value.
        return NumberUtils.parseInteger( getValue(), defaultValue );
    }

    public void setGeneralDefaultValue( int defaultValue )
    {
        setGeneralDefaultValue( String.valueOf( defaultValue ) );
    }

    public void setDefaultValue( int defaultValue )
    {
        setDefaultValue( String.valueOf( defaultValue ) );
    }

    /**
     * The bounds start at the full int range, so the field is unbounded until a setter is called.
     * The constructor's width of 12 stays in place until then.
     */
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;
    private boolean blankAllowed = false;

    /**
     * Example: min -100 and max 50 give absMax 100. Its digit count from getNumDigits gets one
     * extra for the minus sign because min is negative, and that total sets both the maximum
     * length and the width.
     */
    private void resetMaxLength()
    {
        // Size the field for the larger number (in absolute terms) between min and max

        int absMax = Math.max( Math.abs( minValue ), Math.abs( maxValue ) );

        int maxDigits = NumberUtils.getNumDigits( absMax );

        if ( minValue < 0 )
            maxDigits ++;

        setMaxLength( maxDigits );
        setWidth( maxDigits );
    }

    public final int getMaxValue()
    {
        return maxValue;
    }

    public final void setMaxValue( int maxValue )
    {
        this.maxValue = maxValue;
        // Every bound change recomputes the size from both current bounds, so the order of
        // setMinValue and setMaxValue does not affect the final width.
        resetMaxLength();
    }

    public final int getMinValue()
    {
        return minValue;
    }

    public final void setMinValue( int minValue )
    {
        this.minValue = minValue;
        resetMaxLength();
    }

    public final boolean isBlankAllowed()
    {
        return blankAllowed;
    }

    public final void setBlankAllowed( boolean allowed )
    {
        // Also changes the wording of the parse error, which adds " or blank".
        blankAllowed = allowed;
    }
}
