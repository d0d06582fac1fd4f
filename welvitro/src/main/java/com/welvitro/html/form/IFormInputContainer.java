package com.welvitro.html.form;

import java.util.List;
import java.util.Map;

/**
 * Implemented by compound inputs whose submitted data comes from their sub-inputs, keyed by input
 * name.
 */
public interface IFormInputContainer
{
    /**
     * Returns the list of inputs contained in this input, if any.
     * May return null, which indicates that this pseudo-input is not yet
     * fully defined.
     */
    List<IFormInput> getSub();

    /**
     * Returns the form data as a map from strings to strings that will
     * result after submission of the forms.
     * @param includeDefaults If true, the default values will be included, otherwise
     * just those inputs that have a non-default value
     */
    public Map<String,String> getFormData(boolean includeDefaults);
}
