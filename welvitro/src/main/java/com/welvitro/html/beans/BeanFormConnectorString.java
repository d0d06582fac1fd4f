/*
 * Builds a single-line text input for a bean property and writes its text back to the bean,
 * masking passwords and auth tokens. setStandardFields fills the shared settings and is reused by
 * the text-area and URI subclasses. createFormInput then adds the hidden-character range for
 * secret fields.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputText;

public class BeanFormConnectorString implements IBeanFormConnector
{
    public static final BeanFormConnectorString INSTANCE = new BeanFormConnectorString();
    protected BeanFormConnectorString()
    {
    }

    protected void setStandardFields( InputText input, ValidateBeanProperty<?> property, Object defaultValue )
    {
        input.setName( property.token );
        input.setTitle( property.label );
        input.setEncodedHelpDoc( property.description );
        input.setMaxLength( property.maxLength );
        input.setWidth( 60 );
        // The auth-token check comes first, so a property flagged as both auth token and password
        // gets only setAuthToken.
        if( property.isAuthToken() )
            input.setAuthToken( true );
        else if( property.isPassword() )
            input.setPassword( true );
        // A required property gets a minimum length of one, so the input demands at least one
        // character.
        if( property.isRequired() )
            input.setMinLength( 1 );
        if( defaultValue != null )
            input.setDefaultValue( hideValueIfNeeded( defaultValue.toString(), property ) );
    }

    private String hideValueIfNeeded( String value, ValidateBeanProperty<?> property )
    {
        if( !property.isPassword() && !property.isAuthToken() )
            return value;

        // A missing index becomes -1. Example: for "abcdefghij" with first index 2 and last index
        // 3, lastUnMasked is 10-3=7, so characters 2 to 6 are masked, giving "ab*****hij". With
        // both indexes null, lastUnMasked is 11 and every character is masked.
        int ignoreFirst = property.getFirstHiddenCharIndex() == null ? -1 : property.getFirstHiddenCharIndex();
        int ignoreLast = property.getLastHiddenCharIndex() == null ? -1 : property.getLastHiddenCharIndex();
        int lastUnMasked = value.length() - ignoreLast;
        return ValidateBeanHtmlUtils.calculateHiddenText( value, ignoreFirst, lastUnMasked );
    }

    public InputText createFormInput( ValidateBeanProperty<?> property, Object defaultValue )
    {
        InputText input = new InputText();
        setStandardFields( input, property, defaultValue );
        if( property.isPassword() || property.isAuthToken() )
        {
            input.setFirstHiddenCharIndex( property.firstHiddenCharIndex );
            input.setLastHiddenCharIndex( property.lastHiddenCharIndex );
        }
        return input;
    }

    @Override
    public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanProperty<B> property, B bean, IFormInput input)
            throws ValidateBeanConversionException
    {
        ValidateBeanUtils.set( property, input.getValue(), bean );
    }
}
