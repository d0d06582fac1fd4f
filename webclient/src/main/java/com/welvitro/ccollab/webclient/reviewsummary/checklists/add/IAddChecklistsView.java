/*
 * Contract between the add-checklists activity and its widget: the activity reads the select and
 * done button and pushes visibility, its presenter and the reasons for disabled states.
 */
package com.welvitro.ccollab.webclient.reviewsummary.checklists.add;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;

public interface IAddChecklistsView extends IsWidget {
    void setPresenter(AddChecklistsActivity presenter);

    CustomValueListBox<ITemplateChecklist> getTemplateChecklistSelect();

    /**
     * A null or empty reason means the button is enabled.
     */
    void setAddButtonEnabled(String whyNot);

    Button getDoneButton();

    void setVisible(boolean visible);

    void setWhyNotAllowedToModify(String whyNot);
}
