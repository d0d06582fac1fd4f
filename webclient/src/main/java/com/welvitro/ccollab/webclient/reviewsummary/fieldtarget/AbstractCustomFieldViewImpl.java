/*
 * Adapts a shared custom-field input view to the review-summary ICustomFieldView interface by
 * forwarding each call to the wrapped input. CustomFieldViewImpl extends it with a read-only label
 * placed in the same grid.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.welvitro.ccollab.webclient.common.error.IErrorWidget;

abstract class AbstractCustomFieldViewImpl implements ICustomFieldView
{
  /**
   * The wrapped input control; every method in this class delegates to it, and subclasses use it
   * for debug IDs and grid removal.
   */
  protected final com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView input;


  public AbstractCustomFieldViewImpl(com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView input)
  {
    this.input = input;
  }

  @Override
  public void setUpdateVisible(boolean visible)
  {
    input.getUpdateVisibility().setVisible(visible);
  }

  @Override
  public void setRevertVisible(boolean visible)
  {
    input.getRevertVisibility().setVisible(visible);
  }

  @Override
  public HasClickHandlers getRevertClickHandlers()
  {
    return input.getRevertClickHandlers();
  }

  @Override
  public boolean isKeyboardInput()
  {
    return input.isKeyboardInput();
  }

  @Override
  public com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView getInput()
  {
    return input;
  }

  @Override
  public IErrorWidget getErrorWidget()
  {
    return input.getErrorWidget();
  }

  @Override
  public boolean isVisible()
  {
    return input.isVisible();
  }

  @Override
  public void setEditable(boolean editable)
  {
    // Editability is expressed by showing or hiding the input control, not by enabling or
    // disabling it.
    input.setVisible(editable);
  }

  /**
   * The returned id is the handle that removeInformation needs to take the same message away
   * again.
   */
  @Override
  public int addInformation(String information)
  {
    return input.addInformation(information);
  }

  @Override
  public void removeInformation(int informationId)
  {
    input.removeInformation(informationId);
  }
}
