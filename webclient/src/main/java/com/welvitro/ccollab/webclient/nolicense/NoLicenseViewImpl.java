/*
 * Popup view telling the user that no license is available, bound as a singleton. The constructor
 * binds the template, wraps this widget in a PopupPanel with the shared popup-layer style and
 * assigns debug ids. setPresenter must be called before the logout link is clicked, because the
 * click handler calls the presenter directly. getPopupPanel returns the same popup, so
 * LogoutActivity can put its own widget in place of this one.
 */
package com.welvitro.ccollab.webclient.nolicense;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.noauth.NoAuthContainer;

@Singleton
public class NoLicenseViewImpl extends Composite implements INoLicenseView {
	private static NoLicenseViewImplUiBinder uiBinder = GWT.create(NoLicenseViewImplUiBinder.class);

	interface NoLicenseViewImplUiBinder extends UiBinder<Widget, NoLicenseViewImpl> {}

	@UiField IWebclientResources common;
	@UiField NoAuthContainer container;
	@UiField HTML messageHtml;
	@UiField Anchor logoutAnchor;

	private final PopupPanel popup;

	private NoLicensePresenter presenter;

	NoLicenseViewImpl() {
		// Binding fills the @UiField members, including the common resources used for the popup
		// style on the next lines.
		initWidget(uiBinder.createAndBindUi(this));
		this.popup = new PopupPanel();
		popup.addStyleName(common.style().viewPanelPopupLayer());
		this.popup.setWidget(this);
		// This calls onEnsureDebugId, giving ids such as "no-license.container",
		// "no-license.message" and "no-license.logout".
		ensureDebugId("no-license");
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		container.ensureDebugId(baseID + ".container");
		messageHtml.ensureDebugId(baseID + ".message");
		logoutAnchor.ensureDebugId(baseID + ".logout");
	}

	@Override
	public void setPresenter(NoLicensePresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void setProductName(String primaryName, String secondaryName) {
		container.setProductName(primaryName, secondaryName);
	}

	@Override
	public void setMessage(SafeHtml message) {
		// A line break is placed before the message, and the combined string is wrapped as trusted
		// markup.
		messageHtml.setHTML(SafeHtmlUtils.fromTrustedString("<br>" + message.asString()));
	}

	@Override
	public void show() {
		popup.show();
	}

	@Override
	public AcceptsOneWidget getPopupPanel() {
		return popup;
	}

	@UiHandler("logoutAnchor")
	void onLogoutClick(ClickEvent event) {
		// Fails with a NullPointerException if no presenter has been set.
		presenter.logout();
	}

}
