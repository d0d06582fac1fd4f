/*
 * Logout screen widget built from its UiBinder template, with its content inside a NoAuthContainer
 * that also shows the product name.
 */
package com.welvitro.ccollab.webclient.logout;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.noauth.NoAuthContainer;

public class LogoutViewImpl extends Composite implements ILogoutView {
	private static LogoutViewImplUiBinder uiBinder = GWT.create(LogoutViewImplUiBinder.class);

	interface LogoutViewImplUiBinder extends UiBinder<Widget, LogoutViewImpl> {}

	@UiField NoAuthContainer noAuthContainer;

	public LogoutViewImpl() {
		// Binding fills the @UiField container, so nothing may use noAuthContainer before this
		// call.
		initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		// The container's debug id is derived from the base id, for example "logout" gives
		// "logout.container".
		noAuthContainer.ensureDebugId(baseID + ".container");
	}

	@Override
	public void setProductName(String primaryName, String secondaryName) {
		noAuthContainer.setProductName(primaryName, secondaryName);
	}
}
