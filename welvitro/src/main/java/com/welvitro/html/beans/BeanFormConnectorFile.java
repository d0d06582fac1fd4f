/*
 * Renders a File-typed bean property as a server-path input and stores the submitted path back on
 * the bean. Creation copies the token, label and HTML-encoded description, marks the field
 * required when the property is, and pre-fills a default.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputServerPath;

import java.io.File;

import org.owasp.esapi.ESAPI;

public class BeanFormConnectorFile implements IBeanFormConnector
{
    public static final BeanFormConnectorFile INSTANCE = new BeanFormConnectorFile();
    protected BeanFormConnectorFile() { }

    public InputServerPath createFormInput( ValidateBeanProperty<?> property, Object defaultValue )
    {
        InputServerPath input = new InputServerPath();
        input.setName( property.token );
        input.setTitle( property.label );
        if( property.description != null )
            input.setEncodedHelpDoc( ESAPI.encoder().encodeForHTML( property.description ) );
        input.setRequireInput( property.isRequired() );
        if( defaultValue != null )
        {
            // A File default is shown as its absolute path, and any other object falls back to
            // toString, so a String path passes through unchanged.
            String value = defaultValue instanceof File ?
                    ((File)defaultValue).getAbsolutePath() : defaultValue.toString();
            input.setDefaultValue( value );
        }
        return input;
    }

    @Override
    public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanProperty<B> property, B bean, IFormInput input)
            throws ValidateBeanConversionException
    {
        // Converting the submitted text to the property type is left to ValidateBeanUtils.set.
        ValidateBeanUtils.set( property, input.getValue(), bean );
    }
}
