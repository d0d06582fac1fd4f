/*
 * Chooses a form connector for each bean property by its type, copies a submitted form back into a
 * bean, and masks secret values for display. setBeanFromForm walks every validated property and
 * looks up its input by token. When a submitted secret is empty or still masked, it restores the
 * stored one, then lets the property's connector convert and set the value. calculateHiddenText
 * stars out a range of characters and widens short star runs to the three-star mask, which the
 * submit path later recognises.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.remotesystem.MultipleOptions;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.util.Strings;

import java.io.File;
import java.net.URI;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;

public final class ValidateBeanHtmlUtils
{
    public static final String HIDDEN_TOKEN_MASK = "***";
    public static final String HIDDEN_SYMBOL = "*";

    public static IBeanFormConnector getBeanFormConnector( ValidateBeanProperty<?> property )
    {
        // Checks run in order and the first match wins: exact URI, File, Boolean, any
        // MultipleOptions interface in the full hierarchy, IDropDownItem declared directly on the
        // type, then a TextArea annotation on the setter. Anything else is treated as a plain
        // string.
        if( property.beanProp.getPropertyType().equals( URI.class ) )
            return BeanFormConnectorUri.INSTANCE;
        else if( property.beanProp.getPropertyType().equals( File.class ) )
            return BeanFormConnectorFile.INSTANCE;
        else if( property.beanProp.getPropertyType().equals( Boolean.class ) )
            return BeanFormConnectorBoolean.INSTANCE;
        else if( ArrayUtils.contains( ClassUtils.getAllInterfaces( property.beanProp.getPropertyType() ).toArray(), MultipleOptions.class ) )
            return BeanFormConnectorMultipleOptions.INSTANCE;
        else if( ArrayUtils.contains( property.beanProp.getPropertyType().getInterfaces(), IDropDownItem.class ) )
            return BeanFormConnectorEnum.INSTANCE;
        else if( property.beanProp.getWriteMethod().getAnnotation( ValidateBean.TextArea.class ) != null )
            return BeanFormConnectorTextArea.INSTANCE;
        else
            return BeanFormConnectorString.INSTANCE;
    }

    public static <B extends ValidateBean> void setBeanFromForm( Form form, B bean ) throws ValidateBeanConversionException
    {
        setBeanFromForm( form, bean, null );
    }

    public static <B extends ValidateBean> void setBeanFromForm( Form form, B bean, B existConfigBean ) throws
            ValidateBeanConversionException
    {
        Class<? extends ValidateBean> beanClass = bean.getClass();
        Set<ValidateBeanProperty<ValidateBean>> beanProperties = ValidateBeanUtils.getValidateBeanProperties( beanClass );
        for( ValidateBeanProperty<ValidateBean> property : beanProperties )
        {
            IBeanFormConnector connector = ValidateBeanHtmlUtils.getBeanFormConnector( property );
            IFormInput input = form.getInputByName( property.token );
            // Properties with no matching input are left untouched on the bean.
            if( input != null )
            {
                // This runs before the connector writes, so a masked or empty password or auth
                // token is replaced by the stored one first.
                if( ( property.isPassword() || property.isAuthToken() ) && isShouldRevertInputValue( input ) )
                    treatPassword( input, property, existConfigBean );
                connector.setPropertyFromInput( property, bean, input );
            }
        }
    }

    private static boolean isShouldRevertInputValue( IFormInput input )
    {
        // A value counts as unchanged if it is null or contains the three-star mask anywhere, for
        // example "ab***j".
        return input.getValue() == null || input.getValue().contains( HIDDEN_TOKEN_MASK );
    }

    private static <B extends ValidateBean> void treatPassword( IFormInput input,
                                                                ValidateBeanProperty<ValidateBean> property, B existConfigBean )
    {
        // Without a stored bean, the masked or null input is left as is, and the connector
        // receives it unchanged.
        if( existConfigBean != null )
        {
            String existingPassword = ( String )ValidateBeanUtils.get( property, existConfigBean );
            existingPassword = existingPassword == null ? "" : existingPassword;
            input.setValue( existingPassword );
        }
    }

    public static String calculateHiddenText( String textForMask, int firstMasked, int lastUnMasked )
    {
        StringBuilder masked = new StringBuilder();
        for( int i = 0; i < textForMask.length(); i++ )
        {
            if( i >= firstMasked && i < lastUnMasked )
                masked.append( ValidateBeanHtmlUtils.HIDDEN_SYMBOL );
            else
                masked.append( textForMask.charAt( i ) );
        }

        return fillTextToHiddenMask( masked.toString() );
    }

    private static String fillTextToHiddenMask( String maskedText )
    {
        if( !Strings.isNullOrEmpty( maskedText ) && maskedText.contains( HIDDEN_SYMBOL ) )
        {
            int firstOccurenceIndex = maskedText.indexOf( HIDDEN_SYMBOL );
            int lastOccurenceIndex = maskedText.lastIndexOf( HIDDEN_SYMBOL ) + 1;

            // A star span shorter than three characters is replaced by the full mask, so "abc*e"
            // becomes "abc***e". The span runs from the first star to the last, and replace swaps
            // every occurrence of that substring.
            if( ( lastOccurenceIndex - firstOccurenceIndex ) < HIDDEN_TOKEN_MASK.length() )
                maskedText = maskedText.replace( maskedText.substring( firstOccurenceIndex, lastOccurenceIndex ), HIDDEN_TOKEN_MASK );
            return maskedText;
        }

        return maskedText;
    }
}
