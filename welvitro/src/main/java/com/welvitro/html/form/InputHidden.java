/*
 * Hidden form field that is always read-only, reports itself as invisible, and emits its name and
 * default value as an input of type hidden.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public class InputHidden extends InputBase {
    public InputHidden() {
        setReadOnly(true);
    }

    public InputHidden( String name, String value ) {
        setReadOnly(true);
        setName(name);
        setDefaultValue(value);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void printFormElement(FormContainer container, HtmlWriter out ) throws IOException
    {
        out.print( "<input type=\"hidden\" name=\"" + getName() +
                "\" value=\"" );
        // The default value is written, not a submitted one, and it is passed through quotedEncode
        // so it can sit inside the quoted attribute.
        out.print( HtmlWriter.quotedEncode( getDefaultValue() ) );
        out.println( "\"/>" );
    }

}
