/*
 * Reuses the string connector's setup and submit handling but renders a text area with the
 * property's row count and width 62. Unlike the parent, it sets no hidden-character range.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;

public class BeanFormConnectorTextArea extends BeanFormConnectorString
{
    public static final BeanFormConnectorTextArea INSTANCE = new BeanFormConnectorTextArea();

    protected BeanFormConnectorTextArea()
    {
    }

    @Override
    public InputText createFormInput( ValidateBeanProperty<?> property, Object defaultValue )
    {
        InputTextArea input = new InputTextArea();
        setStandardFields( input, property, defaultValue );
        input.setNumRows( property.numRows );
        input.setWidth( 62 );
        return input;
    }
}
