/*
 * Keeps a filter's name, title and report parameter name as plain properties, each null until its
 * setter is called; getFormInput asks the subclass for an input of its kind and puts the filter's
 * name and title on it.
 */
package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;

/**
 * What the report filters share: the name, title and report parameter they manage. A subclass
 * makes the input and converts its values.
 */
public abstract class FilterBase implements IFilter
{
  private String name;
  private String title;
  private String parameterName;

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public void setTitle(String title)
  {
    this.title = title;
  }

  @Override
  public String getParameterName()
  {
    return parameterName;
  }

  @Override
  public void setParameterName(String parameterName)
  {
    this.parameterName = parameterName;
  }

  /**
   * The input of the filter's kind, holding its default value.
   */
  protected abstract IFormInput getBaseFormInput();

  /**
   * A new input of the filter, under the filter's name and title.
   */
  @Override
  public IFormInput getFormInput()
  {
    // Called each time the input is asked for, so the name and title set here are whatever the
    // filter holds at that moment.
    final IFormInput input = getBaseFormInput();
    input.setName(name);
    input.setTitle(title);
    return input;
  }
}
