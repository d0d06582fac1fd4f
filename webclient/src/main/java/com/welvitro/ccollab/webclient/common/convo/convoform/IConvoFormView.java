/*
 * Declares what a convo form presenter needs from its view: wiring the presenter in, disabling
 * comment or defect creation with a reason, opening the defect panel, prompting for an email
 * invite and toggling the update indicator.
 */
package com.welvitro.ccollab.webclient.common.convo.convoform;

import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.ccollab.webclient.common.defect.form.IDefectFormView;

public interface IConvoFormView {
    void setPresenter(AbstractConvoFormPresenter presenter);
    IDefectFormView getDefectForm();
    void setWhyNotAllowedToCreateComment(String whyNot);
    void setWhyNotAllowedToCreateDefect(String whyNot);
    void openDefectPanel();
    void emailInvitePrompt(String prompt, final SafeUri mailto);
    void showUpdateIndicator();
    void hideUpdateIndicator();
}
