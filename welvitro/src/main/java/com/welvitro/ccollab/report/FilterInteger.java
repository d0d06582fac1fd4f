/*
 * Integer report filter: the form uses an integer input seeded with the default, and the entered
 * text is passed to the report unchanged.
 */
package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputInteger;
import com.welvitro.util.NumberUtils;

/**
 * Filter for an integer report parameter, edited through an integer input.
 */
public class FilterInteger extends FilterBase
{
  private int defaultValue = 0;

  public FilterInteger()
  {
  }

  @Override
  protected IFormInput getBaseFormInput()
  {
    final InputInteger input = new InputInteger();
    input.setDefaultValue(defaultValue);
    return input;
  }

  @Override
  public String getParameterValue(String inputValue)
  {
    return inputValue;
  }

  @Override
  public String getDefaultValue()
  {
    return Integer.toString(defaultValue);
  }

  @Override
  public void setDefaultValue(String defaultValue)
  {
    // An unparsable value leaves the current default, starting at 0, in place, since it is passed
    // as the fallback.
    this.defaultValue = NumberUtils.parseInteger(defaultValue, this.defaultValue);
  }
}
