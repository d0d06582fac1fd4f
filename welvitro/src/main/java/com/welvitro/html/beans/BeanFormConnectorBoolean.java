/*
 * Builds a true/false form input for a bean property and writes the submitted value back to the
 * bean. Creation copies the property's token, label and HTML-encoded description onto an
 * InputBoolean. Reading hands the input's raw value to ValidateBeanUtils.set for conversion.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;

import org.owasp.esapi.ESAPI;

public class BeanFormConnectorBoolean implements IBeanFormConnector
{
    /**
     * This single shared instance holds no state, and the protected constructor steers callers to
     * it.
     */
    public static final BeanFormConnectorBoolean INSTANCE = new BeanFormConnectorBoolean();

    protected BeanFormConnectorBoolean()
    {
    }

    public InputBoolean createFormInput( ValidateBeanProperty<?> property, Object defaultValue )
    {
        InputBoolean input = new InputBoolean( "False", "True" );
        input.setName( property.token );
        input.setTitle( property.label );
        if( property.description != null )
            input.setEncodedHelpDoc( ESAPI.encoder().encodeForHTML( property.description ) );
        // The default is cast to Boolean, so a non-null default of any other type throws
        // ClassCastException.
        if( defaultValue != null )
            input.setDefaultValue( ( Boolean )defaultValue );
        return input;
    }

    @Override
    public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanProperty<B> property, B bean, IFormInput input)
            throws ValidateBeanConversionException
    {
        ValidateBeanUtils.set( property, input.getValue(), bean );
    }
}
