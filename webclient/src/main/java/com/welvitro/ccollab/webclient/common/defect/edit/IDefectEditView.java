/*
 * Declares what DefectEditPresenter needs from its view: label and id, the defect form, save
 * availability, external-name tracking, and a signal that external issue info loaded; IsWidget and
 * HasVisibility let callers place and hide it.
 */
package com.welvitro.ccollab.webclient.common.defect.edit;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.defect.form.IDefectFormView;

public interface IDefectEditView extends IsWidget, HasVisibility
{
	void setPresenter(DefectEditPresenter presenter);

	void setDefectLabel(String defectWord);

	void setDefectId(int id);

	IDefectFormView getForm();

	void setCreateBugUri(SafeUri uri);

	void setExternalName(String externalName);

	void setWhyNotAllowedToSave(String whyNot);

	void trackExternally(String externalName);

	void externalIssueInfoReady();
}
