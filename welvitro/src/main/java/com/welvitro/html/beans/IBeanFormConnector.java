/*
 * Per-type connector contract: build a form input from a bean property and a default, then convert
 * that input's submitted value back onto a bean.
 */
package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.html.form.IFormInput;

public interface IBeanFormConnector
{
    public IFormInput createFormInput( ValidateBeanProperty<?> property, Object defaultValue );

    public <B extends ValidateBean> void setPropertyFromInput( ValidateBeanProperty<B> property, B bean, IFormInput input ) throws
            ValidateBeanConversionException;
}
