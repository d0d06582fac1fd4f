/*
 * Contract for the no-license popup: the presenter registers itself, fills in the product name and
 * message, shows it, and reuses its panel for the logout screen.
 */
package com.welvitro.ccollab.webclient.nolicense;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.ImplementedBy;

@ImplementedBy(NoLicenseViewImpl.class)
public interface INoLicenseView {
	void setPresenter(NoLicensePresenter presenter);

	void setProductName(String primaryName, String secondaryName);

	void setMessage(SafeHtml message);

	void show();

	AcceptsOneWidget getPopupPanel();
}
