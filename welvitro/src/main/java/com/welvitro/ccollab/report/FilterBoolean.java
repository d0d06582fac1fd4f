/*
 * Boolean report filter shown as a No/Yes input; the default is held as a boolean and reported as
 * "y" or "n".
 */
package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;

import org.apache.commons.lang.BooleanUtils;

public class FilterBoolean extends FilterBase
{
  private boolean defaultValue;

  public FilterBoolean()
  {
  }

  @Override
  protected IFormInput getBaseFormInput()
  {
    final InputBoolean result = new InputBoolean("No", "Yes");
    result.setDefaultValue(defaultValue);
    return result;
  }

  @Override
  public String getParameterValue(String inputValue)
  {
	  // Only "y", in any case, maps to "1"; every other value, including null, yields "0".
	  if ("y".equalsIgnoreCase(inputValue)) {
		  return "1";
	  }
	  else {
		  return "0";
	  }
  }

  @Override
  public String getDefaultValue()
  {
    return defaultValue ? "y" : "n";
  }

  @Override
  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = BooleanUtils.toBoolean(defaultValue);
  }
}
