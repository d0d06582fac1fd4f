/*
 * Reuses the string connector's fields and submit handling but renders a URL input. Unlike the
 * parent, it sets no hidden-character range, even for secret properties.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.html.form.InputUrl;

public class BeanFormConnectorUri extends BeanFormConnectorString
{
    public static final BeanFormConnectorUri INSTANCE = new BeanFormConnectorUri();
    protected BeanFormConnectorUri() { }

    @Override
    public InputUrl createFormInput( ValidateBeanProperty<?> property, Object defaultValue )
    {
        InputUrl input = new InputUrl();
        setStandardFields( input, property, defaultValue );
        return input;
    }
}
