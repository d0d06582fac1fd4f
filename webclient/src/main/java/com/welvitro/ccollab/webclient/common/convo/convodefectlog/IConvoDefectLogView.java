/*
 * Operations that ConvoDefectLogActivity calls to show, swap and remove defect widgets; the int id
 * names a defect's slot, while removal works on the widget itself.
 */
package com.welvitro.ccollab.webclient.common.convo.convodefectlog;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.defect.IDefectView;
import com.welvitro.ccollab.webclient.common.defect.edit.IDefectEditView;

public interface IConvoDefectLogView {
    void setPresenter(ConvoDefectLogActivity presenter);
    void addDefect(int defectId, IDefectView defectView);
    void editDefect(int defectId, IDefectEditView editView);
    void endEditDefect(int defectId, IDefectView displayView);
    void removeDefect(IsWidget defectView);
}
