/*
 * Range filter made of two integer fields, "lo" and "hi". Both allow blank and both default to
 * empty. They are printed with an ellipsis between them and exposed to the form as sub-inputs.
 * Reading a bound that is blank or unparseable gives the widest int value on that side.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class InputIntegerFilter extends AbstractInputMulti
{
    private final InputInteger low, high;


    public InputIntegerFilter()
    {
        low = new InputInteger();
        low.setName( "lo" );
        low.setBlankAllowed(true);
        low.setDefaultValue( "" );

        high = new InputInteger();
        high.setName( "hi" );
        high.setBlankAllowed(true);
        high.setDefaultValue( "" );
    }

    public int getLow()
    {
        // Falls back to Integer.MIN_VALUE, so the range stays open below when low gives no number.
        return low.getIntValue( Integer.MIN_VALUE );
    }

    public int getHigh()
    {
        // Falls back to Integer.MAX_VALUE, so the range stays open above.
        return high.getIntValue( Integer.MAX_VALUE );
    }

    @Override
    protected List<IFormInput> getSubInputs()
    {
        // Low comes first, then high, and each validates on its own. Nothing here checks that low
        // is not greater than high.
        return Arrays.<IFormInput>asList( low, high );
    }

    @Override
    public void printFormElement(FormContainer form, HtmlWriter out ) throws IOException
    {
        low.printFormElement(form, out );
        out.print( "&nbsp;...&nbsp;" );
        high.printFormElement( form, out);
    }

    public void setMinValue(int x)
    {
        // Both ends share the same limits, and each setter also resizes its field.
        low.setMinValue( x );
        high.setMinValue( x );
    }

    public void setMaxValue(int x)
    {
        low.setMaxValue(x);
        high.setMaxValue( x );
    }
}
