/*
 * Connects bean properties whose type implements MultipleOptions to a group of checkboxes;
 * ReopenReview is the only type handled. Any other type throws IllegalArgumentException, both when
 * the input is built and when it is read back. Building creates a MultipleCheckboxesSelector named
 * and titled from the property. Reading passes the container's value through a
 * ReopenReviewConverter into ValidateBeanUtils.set.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.datamodel.remotesystem.MultipleOptionsContainerItem;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReview;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReviewConverter;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.html.remotesystem.MultipleCheckboxesSelector;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.IFormInput;

import java.util.Map;

import org.apache.commons.beanutils.Converter;

public class BeanFormConnectorMultipleOptions implements IBeanFormConnector
{
    public static final BeanFormConnectorMultipleOptions INSTANCE = new BeanFormConnectorMultipleOptions();
    protected BeanFormConnectorMultipleOptions() { }

    @SuppressWarnings("unchecked")
    @Override
    public IFormInput createFormInput( ValidateBeanProperty<?> property, Object value )
    {
        // Types are matched by exact equality, so a subclass of ReopenReview is rejected.
        if ( property.beanProp.getPropertyType().equals( ReopenReview.class ) )
        {
            // ReviewReopenTrigger is the option type passed here; it is used only when there is no
            // current value.
            AbstractFormInputContainer inputContainer = createReopenReviewSelector( value, ReviewReopenTrigger.class );
            inputContainer.setName( property.token );
            inputContainer.setTitle( property.label );

            return inputContainer;
        }
        else
            throw new IllegalArgumentException( "Property type for MultiOptions html component is not implemented yet!" );
    }

    private MultipleCheckboxesSelector createReopenReviewSelector( Object value, Class<? extends MultipleOptionsContainerItem> multipleOptionsType )
    {
        MultipleCheckboxesSelector reopenReviewSelector = new MultipleCheckboxesSelector();
        // With no current value, the selector builds its default options from the given type.
        // Otherwise each option key and its checked state is copied from the ReopenReview's
        // properties map, and the type argument goes unused.
        if ( value == null )
            reopenReviewSelector.createDefaultOptions( multipleOptionsType );
        else
        {
            // The value is cast to ReopenReview, so a non-null object of any other type throws
            // ClassCastException.
            for ( Map.Entry<? extends MultipleOptionsContainerItem, Boolean> entry : (( ReopenReview )value).getProperties().entrySet() )
            {
                reopenReviewSelector.addOption( entry.getKey(), entry.getValue() );
            }
        }

        return reopenReviewSelector;
    }

    @Override
    public <B extends ValidateBean> void setPropertyFromInput(ValidateBeanProperty<B> property, B bean, IFormInput input)
            throws ValidateBeanConversionException
    {
        if ( property.beanProp.getPropertyType().equals( ReopenReview.class ) )
        {
            // A fresh converter is passed explicitly for this one call, unlike the enum connector,
            // which registers its converter with ConvertUtils.
            Converter converter = new ReopenReviewConverter();
            ValidateBeanUtils.set( property, input.getValue(), bean, converter );
        }
        else
            throw new IllegalArgumentException( "Property type for MultiOptions html component is not implemented yet!" );
    }
}
