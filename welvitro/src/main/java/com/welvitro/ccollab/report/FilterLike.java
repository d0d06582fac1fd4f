/*
 * Text filter for substring matching: the default and form input are plain text, and the submitted
 * value is wrapped for a LIKE pattern.
 */
package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputText;

/**
 * Text filter whose parameter value is wrapped in '%' wildcards for a LIKE match.
 */
public class FilterLike extends FilterBase
{
  private String defaultValue = "";

  public FilterLike()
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
  public String getParameterValue(String inputValue)
  {
    // For input "abc" this yields "%abc%"; null input gives "%null%".
    return '%' + inputValue + '%';
  }

  @Override
  public String getDefaultValue()
  {
    return defaultValue;
  }

  @Override
  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }
}
