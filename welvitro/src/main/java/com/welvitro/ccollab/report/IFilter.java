package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;

/**
 * The IFilter interface defines the requirements of a filter for <code>WebPageFilterForm</code>.
 * 
 * A filter object manages a set of controls as well as the name of the report parameter that the controls will edit,
 * the default value, and the data type.
 */
public interface IFilter
{
  /**
   * Retrieve the name of the parameter which this filter manages. This name should match the name of the parameter in
   * the Report Designer. This would be equivalent to the SOAP parameter name.
   * 
   * @return The name of the parameter.
   */
  public String getName();

  /**
   * The name of the parameter to manage. This must match the name of the parameter in the Report Designer.
   * 
   * @param name The name of the parameter.
   */
  public void setName(String name);

  /**
   * Retrieve the display title of the parameter. This must match the name of the parameter in the Report Designer, and
   * is equivalent to the SOAP prompt text.
   * 
   * @return The display title of the parameter.
   */
  public String getTitle();

  /**
   * The display title of the parameter to appear in the web page form. This must match the prompt text of the parameter
   * in the Report Designer.
   * 
   * @param name The display title of the parameter
   */
  public void setTitle(String name);

  /**
   * Get the parameter name which this filter represents in the form.
   * 
   * @return The name of the parameter in the form.
   */
  public String getParameterName();

  /**
   * The name of the parameter to manage in the form. This is usually the same as the name of the parameter in the
   * Report Designer, and in SOAP.
   * 
   * @param name The name of the parameter.
   */
  public void setParameterName(String name);

  /**
   * Get the default value of this filter.
   * 
   * @return The default value of this filter.
   */
  public String getDefaultValue();

  /**
   * Set the default value of this filter. The implementation class is responsible for converting the value from a
   * string to the appropriate data type as needed.
   */
  public void setDefaultValue(String defaultValue);

  /**
   * Retrieve the SOAP parameter value, given the value inputted into the filter.
   * 
   * @param inputValue The input value as entered into the form.
   * @return The value as needed to run the SOAP function.
   */
  public String getParameterValue(String inputValue);

  /**
   * Retrieve the IFormInput object that represents this parameter in the form.
   * 
   * @return The IFormObject instance representing this parameter in the form.
   */
  public IFormInput getFormInput();
}
