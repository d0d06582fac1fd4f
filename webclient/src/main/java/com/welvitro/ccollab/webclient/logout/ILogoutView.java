/*
 * View for the logout screen, whose only input is the product name to display.
 */
package com.welvitro.ccollab.webclient.logout;

import com.google.gwt.user.client.ui.IsWidget;

public interface ILogoutView extends IsWidget {
	void setProductName(String productPrimaryName, String productSecondaryName);
}
