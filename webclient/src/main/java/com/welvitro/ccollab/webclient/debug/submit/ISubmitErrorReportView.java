/*
 * View contract that receives the presenter driving the error-report flow.
 */
package com.welvitro.ccollab.webclient.debug.submit;

import com.google.gwt.user.client.ui.IsWidget;

public interface ISubmitErrorReportView extends IsWidget {

	void setPresenter(SubmitErrorReportPresenter presenter);

}
