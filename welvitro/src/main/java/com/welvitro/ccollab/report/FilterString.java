/*
 * Plain text filter: the form shows a text input seeded with the default, and whatever is entered
 * is passed through unchanged as the report parameter value.
 */
package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputText;

/**
 * Filter for a string report parameter, edited through a text input.
 */
public class FilterString extends FilterBase
{
  private String defaultValue = "";

  public FilterString()
  {
  }

  @Override
  protected IFormInput getBaseFormInput()
  {
    final InputText result = new InputText();
    result.setDefaultValue(defaultValue);
    return result;
  }

  @Override
  public String getDefaultValue()
  {
    return defaultValue;
  }

  @Override
  public String getParameterValue(String inputValue)
  {
    return inputValue;
  }

  @Override
  public void setDefaultValue(String defaultValue)
  {
    // Null is stored as given; getBaseFormInput then passes it on to the input.
    this.defaultValue = defaultValue;
  }
}
