/*
 * View contract for the participant custom-field section: a read-only cell table, an editable
 * grid, the presenter link, and the reason editing is blocked.
 */
package com.welvitro.ccollab.webclient.reviewsummary.pcf;

import com.google.gwt.user.client.ui.HasVisibility;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldTargetView;

public interface IPCFView extends IFieldTargetView, HasVisibility
{
    void setPresenter(PCFActivity presenter);

    <T> IsCellTable<T> getTableForRead();

    StyledGrid getTableForEdit();

    void setWhyNotAllowedToModify(String whyNot);
}
