/*
 * Places a custom field's edit controls and a read-only label into a shared StyledGrid, tagging
 * edit rows and the view row with separate section styles. The constructor first has
 * CustomFieldViewFactory append the input rows. It then either puts the label into the last row's
 * first free column (INLINE) or appends a new row holding the field title and the label. Later
 * calls locate the label's row by searching the grid, so they still find it after other rows
 * shift.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldHelper;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldViewFactory;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

public class CustomFieldViewImpl extends AbstractCustomFieldViewImpl implements ICustomFieldView
{
  /**
   * The resource bundle's style is injected first; STYLE is derived from the same bundle, so it
   * must be initialized after COMMON_RESOURCES.
   */
  private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);

  static
  {
    COMMON_RESOURCES.style().ensureInjected();
  }

  private static final ICustomFieldStyle STYLE = COMMON_RESOURCES.customFieldStyle();

  static
  {
    STYLE.ensureInjected();
  }


  private final StyledGrid styledGrid;
  private final HTML label;

  public CustomFieldViewImpl(StyledGrid styledGrid,
                             ICustomField field,
                             IHtmlLinkifier linkifier,
                             IAsyncContext linkifyContext,
                             CustomFieldLayout layout,
                             int firstRow,
                             boolean allowToModify)
  {
    // Defaults startColumnIndex to 1.
    this(styledGrid, field, linkifier, linkifyContext, layout, firstRow, allowToModify, 1);
  }

  public CustomFieldViewImpl(StyledGrid styledGrid,
                             ICustomField field,
                             IHtmlLinkifier linkifier,
                             IAsyncContext linkifyContext,
                             CustomFieldLayout layout,
                             int firstRow,
                             boolean allowToModify,
                             int startColumnIndex)
  {
    // addToGrid must run before the row arithmetic below, which counts rows as they stand after
    // the input has been added.
    super(CustomFieldViewFactory.addToGrid(styledGrid, field, layout, linkifier, linkifyContext, allowToModify, startColumnIndex));
    HTMLTable.RowFormatter formatter = styledGrid.getRowFormatter();
    // INLINE marks only the second-to-last row as the edit row, because the last row becomes the
    // view row. For example, with 5 rows, row 3 is styled as the edit row and row 4 as the view
    // row. Other layouts mark every row from firstRow onward.
    if (layout == CustomFieldLayout.INLINE)
      formatter.addStyleName(styledGrid.getRowCount() - 2, COMMON_RESOURCES.style().sectionEditElement());
    else
      for (int row = firstRow; row < styledGrid.getRowCount(); row++)
        formatter.addStyleName(row, COMMON_RESOURCES.style().sectionEditElement());
    label = new HTML();
    if (layout == CustomFieldLayout.INLINE)
    {
      int viewRow = styledGrid.getRowCount() - 1;
      // Puts the label into the first empty cell from column 1; if every cell is filled, the label
      // is not added.
      for (int i = 1; i < styledGrid.getColumnCount(); i++)
      {
        if (styledGrid.getWidget(viewRow, i) == null)
        {
          styledGrid.setWidget(viewRow, i, label);
          break;
        }
      }
      formatter.addStyleName(viewRow, COMMON_RESOURCES.style().sectionViewElement());
    }
    else
    {
      HTML customFieldTitle = CustomFieldHelper.generateCustomFieldNameField(field, linkifier, linkifyContext, STYLE);
      // Appends the view row after all input rows, with the title in column 0 and the label in
      // column 1.
      int viewRow = styledGrid.insertRow(styledGrid.getRowCount());
      styledGrid.setWidget(viewRow, 0, customFieldTitle);
      styledGrid.setWidget(viewRow, 1, label);
      formatter.addStyleName(viewRow, COMMON_RESOURCES.style().sectionViewElement());
    }
    this.styledGrid = styledGrid;
  }

  @Override
  public HasHTML getLabel()
  {
    return label;
  }

  @Override
  public void ensureDebugId(String baseID)
  {
    // The ".value" and ".edit" suffixes distinguish the label from the input under one base id.
    label.ensureDebugId(baseID + ".value");
    input.ensureDebugId(baseID + ".edit");
  }

  @Override
  public void setVisible(boolean visible)
  {
    // The row is looked up on every call; a negative result means the label is not in the grid,
    // and nothing is changed.
    int viewRow = getViewRow();
    if (viewRow >= 0)
    {
      styledGrid.getRowFormatter().setVisible(viewRow, visible);
      input.setVisible(visible);
    }
  }

  @Override
  public void removeFromGrid()
  {
    int viewRow = getViewRow();
    if (viewRow >= 0)
    {
      // The view row is removed first, then the input removes its own rows.
      styledGrid.removeRow(viewRow);
      input.removeFromGrid();
    }
  }

  private int getViewRow()
  {
    return StyledGrid.getRow(styledGrid, label);
  }

}
