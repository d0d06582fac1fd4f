/*
 * Renders an enum-typed bean property as a drop-down select and converts the chosen value back
 * into an enum constant. The select lists every constant of the property's type, which must
 * therefore implement IDropDownItem. The default is selected by its toString.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.EnumConverter;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputSelect;

import org.apache.commons.beanutils.ConvertUtils;

public class BeanFormConnectorEnum implements IBeanFormConnector
{
    public static final BeanFormConnectorEnum INSTANCE = new BeanFormConnectorEnum();
    protected BeanFormConnectorEnum() { }

    public IFormInput createFormInput( ValidateBeanProperty<?> property, Object defaultValue )
    {
        InputSelect<IDropDownItem> input = new InputSelect<IDropDownItem>();
        input.setName( property.token );
        input.setTitle( property.label );
        // Unlike the Boolean and File connectors, this passes the description through as is, with
        // no HTML encoding here.
        input.setEncodedHelpDoc( property.description );
        Class<?> targetEnum = property.beanProp.getPropertyType();
        // getEnumConstants returns null for a non-enum type. The array cast throws if the
        // constants do not implement IDropDownItem.
        input.addItems( ( IDropDownItem[] )targetEnum.getEnumConstants());
        if( defaultValue != null )
            input.setValue( defaultValue.toString() );
        return input;
    }

    @Override
    public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanProperty<B> property, B bean, IFormInput input)
            throws ValidateBeanConversionException {
        @SuppressWarnings({"rawtypes", "unchecked"})
        Class enumType = property.beanProp.getPropertyType();
        // A converter for this enum type is registered with ConvertUtils before every set, so
        // ConvertUtils lookups for this type find it when the submitted string is converted.
        ConvertUtils.register( EnumConverter.create( enumType ), enumType );
        ValidateBeanUtils.set( property, input.getValue(), bean );
    }
}
