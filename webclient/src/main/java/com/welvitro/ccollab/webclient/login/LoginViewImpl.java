/*
 * Builds the login screen from a UiBinder template, wraps it in a popup and forwards user actions
 * to a Presenter supplied through setPresenter. The sign-in form, the forgot-password section and
 * the create-account section each read their text boxes and call presenter.login, resetPassword or
 * createAccount. The presenter answers through the error, warning, progress and logo setters. Tab
 * order is renumbered when optional sections open, so hidden fields are skipped. show() must come
 * before hide(), because show registers the page-wide Enter handler that hide removes.
 */
package com.welvitro.ccollab.webclient.login;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.linkify.AutoHideHasHTMLWrapper;
import com.welvitro.ccollab.webclient.common.noauth.NoAuthContainer;

public class LoginViewImpl extends Composite implements ILoginView
{
	interface LoginViewImplUiBinder extends UiBinder<Widget, LoginViewImpl> {}

    private static LoginViewImplUiBinder uiBinder =
        (LoginViewImplUiBinder)GWT.create(LoginViewImplUiBinder.class);

    /**
     * JSNI check that returns true when window.mozInnerScreenX is defined and not null.
     */
    private static native boolean isFirefox() /*-{
    return !(window.mozInnerScreenX == null);
    }-*/;

	/**
	 * Template resources; the constructor takes the popup's layer style class from them.
	 */
	@UiField IWebclientResources common;
	@UiField NoAuthContainer noAuthContainer;
	@UiField Label smartbearCompanyLogoFooter;
	@UiField HTML userLoginPromptHtml;
	@UiField Label loginErrorLabel;
	@UiField Label loginWarningLabel;

	@UiField TextBox resetPasswordUsernameBox;
	@UiField Label resetPasswordErrorLabel;
	@UiField Button resetPasswordButton;
	@UiField HTMLPanel forgotPasswordPanel;
	@UiField Label forgotPasswordAnchor;

	@UiField HTMLPanel createAccountPanel;
	@UiField Label createAccountAnchor;
	@UiField TextBox createAccountUsernameBox;
	@UiField TextBox createAccountFullNameBox;
	@UiField TextBox createAccountEmailBox;
	@UiField Label createAccountErrorLabel;
	@UiField Button createAccountCreateButton;
	@UiField Button createAccountCancelButton;
	@UiField Button loginButton;
	@UiField Image companyLoginLogo;
	@UiField FormPanel formPanel;
	@UiField TextBox usernameBox;
	@UiField TextBox passwordBox;
	@UiField HTML termsOfUseSigning;
	@UiField HTML termsOfUseCreating;
	@UiField HTML progress;

	/**
	 * Popup that hosts this composite. It is built in the constructor after binding because it
	 * needs common.style().
	 */
	private final PopupPanel popup;
	/**
	 * Null until setPresenter. initializeCompanyLoginLogo checks for null, but login,
	 * resetPassword and createAccount use it directly.
	 */
	private Presenter presenter;
	/**
	 * Registration made by show() and kept so that hide() can remove it. It stays null until the
	 * first show().
	 */
	private HandlerRegistration keyUpHandler = null;

	public LoginViewImpl()
	{
		// Must run first, since every @UiField stays null until createAndBindUi returns.
		initWidget(uiBinder.createAndBindUi(this));

    // Sends any form submission to the window or frame named bgloginframe instead of the current
    // page.
    formPanel.getElement().setAttribute("target", "bgloginframe");
    formPanel.getElement().setAttribute("autocomplete", "off");
    usernameBox.getElement().setAttribute("placeholder", "Username");
    // Fixed DOM ids, separate from the debug ids assigned in onEnsureDebugId.
    usernameBox.getElement().setId("loginFormUserName");
    passwordBox.getElement().setAttribute("placeholder", "Password");
    // The password box is a plain TextBox, so setting type=password here is what masks the input.
    passwordBox.getElement().setAttribute("type", "password");
    passwordBox.getElement().setId("loginFormPassword");

    loginButton.getElement().setId("loginFormSubmit");

    createAccountUsernameBox.getElement().setAttribute("placeholder", "Username");
    createAccountUsernameBox.getElement().setAttribute("autocomplete", "off");
    createAccountUsernameBox.getElement().setId("createAccountUsernameBox");

    createAccountFullNameBox.getElement().setAttribute("placeholder", "Display Name");
    createAccountFullNameBox.getElement().setAttribute("autocomplete", "off");
    createAccountFullNameBox.getElement().setId("createAccountFullNameBox");

    createAccountEmailBox.getElement().setAttribute("placeholder", "Email");
    createAccountEmailBox.getElement().setAttribute("autocomplete", "off");
    createAccountEmailBox.getElement().setId("createAccountEmailBox");

    resetPasswordUsernameBox.getElement().setAttribute("placeholder", "Username");
    resetPasswordUsernameBox.getElement().setId("resetPasswordUsernameBox");
    resetPasswordButton.getElement().setId("resetPasswordButton");

    createAccountCreateButton.getElement().setId("createAccountCreateButton");
    createAccountCancelButton.getElement().setId("createAccountCancelButton");

		resetTabOrder();
		setProgressVisible(false);
		userLoginPromptHtml.setVisible(false);
		setCreateAccountVisible(false);
		setResetPasswordVisible(false);

		// The two phrases in these sentences are swapped for links by setTermsOfUseAndPolicyText.
		setTermsOfUseAndPolicyText(termsOfUseSigning, "By signing in, you are agreeing to the Examplecorp Terms of Use and Privacy Policy");
		setTermsOfUseAndPolicyText(termsOfUseCreating, "By creating an account, you are agreeing to the Examplecorp Terms of Use and Privacy Policy");

		popup = new PopupPanel();
		popup.addStyleName(common.style().viewPanelPopupLayer());
		popup.setWidget(this);

		ensureDebugId("login");
		// reset runs last, after both optional panels have been collapsed, so the tab order it
		// computes skips them. The presenter is still null here, so the logo request is skipped.
		reset();
	}

	/**
	 * Gives child widgets debug ids derived from the base. The constructor passes "login", which
	 * yields ids such as "login.usernameBox" and "login.createAccount-email".
	 */
	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);

		noAuthContainer.ensureDebugId(baseID + ".container");
		userLoginPromptHtml.ensureDebugId(baseID + ".prompt");
		loginErrorLabel.ensureDebugId(baseID + ".loginError");
		loginButton.ensureDebugId(baseID + ".loginButton");
		usernameBox.ensureDebugId(baseID + ".usernameBox");
		createAccountUsernameBox.ensureDebugId(baseID + ".createAccount-username");
		createAccountFullNameBox.ensureDebugId(baseID + ".createAccount-fullName");
		createAccountEmailBox.ensureDebugId(baseID + ".createAccount-email");
		createAccountErrorLabel.ensureDebugId(baseID + ".createAccount-error");
		createAccountCreateButton.ensureDebugId(baseID + ".createAccount-createButton");
		createAccountCancelButton.ensureDebugId(baseID + ".createAccount-cancelButton");
		resetPasswordUsernameBox.ensureDebugId(baseID + ".resetPassword-username");
		resetPasswordErrorLabel.ensureDebugId(baseID + ".resetPassword-error");
		resetPasswordButton.ensureDebugId(baseID + ".resetPassword-resetButton");
	}

	@Override
	public void setPresenter(ILoginView.Presenter presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public void setProductName(String primaryName, String secondaryName)
	{
		noAuthContainer.setProductName(primaryName, secondaryName);
	}

	@Override
	public void setProductStyle(String productStyleName)
	{
		// Adds the class to this composite's root element. Repeated calls add more names and never
		// remove earlier ones.
		addStyleName(productStyleName);
	}

  @Override
  public void setProductFavoritesIcon(String favoritesIconPath) {
    // Takes the first head element and appends a new icon link on each call. The path gets a
    // leading "/", so "img/fav.ico" becomes "/img/fav.ico", resolved from the site root.
    Element head = Document.get().getElementsByTagName("head").getItem(0);
    LinkElement link = Document.get().createLinkElement();
    link.setHref("/" + favoritesIconPath);
    link.setType("image/x-icon");
    link.setRel("SHORTCUT ICON");
    head.appendChild(link);
  }

  @Override
	protected void onLoad()
	{
		super.onLoad();

		setFocus();
	}

	/**
	 * Focus moves only when the view becomes visible. Hiding it leaves focus alone.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		if (visible)
		{
			setFocus();
		}
	}

	/**
	 * Asks the presenter for the logo. The result comes back later through
	 * setCustomerCompanyLoginLogo.
	 */
	private void initializeCompanyLoginLogo()
	{
		if (presenter != null)
			presenter.getCompanyLoginLogo();
	}

	/**
	 * Only the exact empty string hides the image; any other value becomes its URL. The footer
	 * label then follows the image's visibility, while the container's own logo shows only when
	 * the customer logo is hidden.
	 */
	@Override
	public void setCustomerCompanyLoginLogo(String imageData)
	{
		if ("".equals(imageData))
		{
			companyLoginLogo.setVisible(false);
		}
		else
		{
			companyLoginLogo.setVisible(true);
			companyLoginLogo.setUrl(imageData);
		}

		smartbearCompanyLogoFooter.setVisible(companyLoginLogo.isVisible());
		noAuthContainer.setCompanyLogoVisible(!companyLoginLogo.isVisible());
	}

	/**
	 * Focuses the username box when it is empty and the password box otherwise. For example, after
	 * setLogin("alice") the cursor lands in the password box.
	 */
	private void setFocus()
	{
		if (Strings.isNullOrEmpty(usernameBox.getValue()))
		{
			WebClientUtils.focus(usernameBox.getElement());
		}
		else
		{
			WebClientUtils.focus(passwordBox.getElement());
		}
	}

	/**
	 * Sign-in fields are numbered from 1. Fields in hidden sections get -1, which takes them out
	 * of the tab sequence. With only forgot-password open: username 1, password 2, login 3, reset
	 * box 4, reset button 5. If create-account is also open, its five controls take 6 to 10.
	 */
	private void resetTabOrder()
	{
		int tabIndex = 1;
		usernameBox.setTabIndex(tabIndex++);
		passwordBox.setTabIndex(tabIndex++);
		loginButton.setTabIndex(tabIndex++);

		if (forgotPasswordPanel.isVisible())
		{
			resetPasswordUsernameBox.setTabIndex(tabIndex++);
			resetPasswordButton.setTabIndex(tabIndex++);
		}
		else
		{
			resetPasswordUsernameBox.setTabIndex(-1);
			resetPasswordButton.setTabIndex(-1);
		}

		if (createAccountPanel.isVisible())
		{
			createAccountUsernameBox.setTabIndex(tabIndex++);
			createAccountFullNameBox.setTabIndex(tabIndex++);
			createAccountEmailBox.setTabIndex(tabIndex++);
			createAccountCreateButton.setTabIndex(tabIndex++);
			createAccountCancelButton.setTabIndex(tabIndex++);
		}
		else
		{
			createAccountUsernameBox.setTabIndex(-1);
			createAccountFullNameBox.setTabIndex(-1);
			createAccountEmailBox.setTabIndex(-1);
			createAccountCreateButton.setTabIndex(-1);
			createAccountCancelButton.setTabIndex(-1);
		}
	}

	/**
	 * Null and "" both hide the label and leave it empty. Any other text shows the label.
	 */
	private void setLabelTextAndVisibility(Label label, String text)
	{
		label.setVisible(!Strings.isNullOrEmpty(text));
		label.setText(Strings.nullToEmpty(text));
	}

	/**
	 * Hides both section anchors, so the presenter has to call setCreateAccountVisible or
	 * setResetPasswordVisible afterwards to show them again. The visibility of the panels and of
	 * formPanel is left as it was.
	 */
	@Override
	public final void reset()
	{
		usernameBox.setValue("");
		passwordBox.setValue("");
		setLoginErrorText(null);
		setLoginWarningText(null);
		setLoginEnabled(true);

		resetPasswordUsernameBox.setText("");
		setResetPasswordErrorText(null);
		forgotPasswordAnchor.setVisible(false);

		createAccountUsernameBox.setText("");
		createAccountFullNameBox.setText("");
		createAccountEmailBox.setText("");
		setCreateAccountErrorText(null);
		createAccountAnchor.setVisible(false);

		resetTabOrder();
		initializeCompanyLoginLogo();
		setFocus();
	}

	/**
	 * Each call registers a new handler and overwrites keyUpHandler, so show and hide are meant to
	 * alternate.
	 */
	@Override
	public void show()
	{
		popup.show();
		addKeyUpListener();
	}

	@Override
	public void hide()
	{
		popup.hide();
		removeKeyUpListener();
	}

	@Override
	public void setLogin(String login)
	{
		usernameBox.setValue(login);
		setFocus();
	}

	/**
	 * The prompt starts hidden (set in the constructor). Each call returns a new
	 * AutoHideHasHTMLWrapper around it.
	 */
	@Override
	public final HasHTML getUserLoginPrompt()
	{
		return new AutoHideHasHTMLWrapper(userLoginPromptHtml);
	}

	@Override
	public void setLoginEnabled(boolean enabled)
	{
		loginButton.setEnabled(enabled);
	}

	/**
	 * The anchor follows the flag, but the panel is always collapsed, so the user opens it by
	 * clicking the anchor.
	 */
	@Override
	public final void setCreateAccountVisible(boolean visible)
	{
		createAccountAnchor.setVisible(visible);
		createAccountPanel.setVisible(false);
	}

	@Override
	public final void setResetPasswordVisible(boolean visible)
	{
		forgotPasswordAnchor.setVisible(visible);
		forgotPasswordPanel.setVisible(false);
	}

	@UiHandler("loginButton")
	void onLoginButtonClick(ClickEvent event)
	{
		login();
	}

	// Pressing Enter on the page submits the login while the login form is shown
	private void addKeyUpListener() {
		// The handler sits on the root panel, so an Enter key-up that bubbles up from the page
		// triggers login while the login form is shown. Enter on a button is left to that
		// button's own click.
		keyUpHandler = RootPanel.get().addDomHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				// formPanel is hidden while the create-account panel is open, so Enter there does
				// not trigger login.
				if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER && formPanel.isVisible()
					&& !isButtonTarget(event))
					login();
			}
		}, KeyUpEvent.getType());
	}

	/**
	 * The event target need not be an Element, for example the window, so Element.is is checked
	 * before casting and reading the tag name.
	 */
	private static boolean isButtonTarget(KeyUpEvent event) {
		EventTarget target = event.getNativeEvent().getEventTarget();
		return Element.is(target) && "button".equalsIgnoreCase(Element.as(target).getTagName());
	}

	private void removeKeyUpListener() {
		keyUpHandler.removeHandler();
	}

	/**
	 * Progress is shown before the presenter is called. Hiding it again is up to the presenter,
	 * through setProgressVisible(false).
	 */
	private void login()
	{
		progress.setVisible(true);
		presenter.login(usernameBox.getValue(), passwordBox.getValue());
	}

	@Override
	public final void setLoginErrorText(String text)
	{
		setLabelTextAndVisibility(loginErrorLabel, text);
	}

	@Override
	public final void setLoginWarningText(String text)
	{
		setLabelTextAndVisibility(loginWarningLabel, text);
	}

	/**
	 * Toggles the section. On opening, it focuses the username box and renumbers the tab order to
	 * include the two reset controls.
	 */
	@UiHandler("forgotPasswordAnchor")
	void onForgotPasswordAnchorClick(ClickEvent event)
	{
		forgotPasswordPanel.setVisible(!forgotPasswordPanel.isVisible());

		if (forgotPasswordPanel.isVisible())
		{
			resetPasswordUsernameBox.setFocus(true);
			resetTabOrder();
		}
	}

	@UiHandler("resetPasswordButton")
	void onResetPasswordButtonClick(ClickEvent event)
	{
		resetPassword();
	}

	/**
	 * Stopping Enter here keeps it from reaching the root-panel handler, so pressing Enter on this
	 * button triggers only its own click and not a login.
	 */
	@UiHandler("resetPasswordButton")
	void onResetPasswordButtonKeyUp(KeyUpEvent event)
	{
		if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
		{
			event.stopPropagation();
		}
	}

	private void resetPassword()
	{
		presenter.resetPassword(resetPasswordUsernameBox.getValue());
	}

	@Override
	public final void setResetPasswordErrorText(String text)
	{
		setLabelTextAndVisibility(resetPasswordErrorLabel, text);
	}

	/**
	 * Toggles the create-account panel and sets formPanel to the opposite state. The sign-in form
	 * and the create-account panel are therefore never shown together.
	 */
	@UiHandler("createAccountAnchor")
	void onCreateAccountAnchorClick(ClickEvent event)
	{
		createAccountPanel.setVisible(!createAccountPanel.isVisible());
		formPanel.setVisible(!createAccountPanel.isVisible());

		if (createAccountPanel.isVisible())
		{
			createAccountUsernameBox.setFocus(true);
			resetTabOrder();
    }
	}

	@UiHandler("createAccountCreateButton")
	void onCreateAccountCreateButtonClick(ClickEvent event)
	{
		createAccount();
	}

	/**
	 * Same guard as on the reset button: Enter on the create button must not bubble up and submit
	 * the sign-in form.
	 */
	@UiHandler("createAccountCreateButton")
	void onCreateAccountCreateButtonKeyUp(KeyUpEvent event)
	{
		if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
		{
			event.stopPropagation();
		}
	}

	private void createAccount()
	{
		presenter.createAccount(createAccountUsernameBox.getValue(), createAccountFullNameBox.getValue(), createAccountEmailBox.getValue());
	}

	/**
	 * The button is only reachable while the panel is open, so this toggle closes it and brings
	 * the sign-in form back.
	 */
	@UiHandler("createAccountCancelButton")
	void onCreateAccountCancelButtonClick(ClickEvent event)
	{
		createAccountPanel.setVisible(!createAccountPanel.isVisible());
		formPanel.setVisible(!createAccountPanel.isVisible());
	}

	@UiHandler("createAccountCancelButton")
	void onCreateAccountCancelButtonKeyUp(KeyUpEvent event)
	{
		if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
		{
			event.stopPropagation();
		}
	}

	@Override
	public final void setCreateAccountErrorText(String error)
	{
		setLabelTextAndVisibility(createAccountErrorLabel, error);
	}

	@Override
  public void setProgressVisible(boolean status)
  {
    progress.setVisible(status);
  }

	/**
	 * String.replace swaps every occurrence of each phrase for a link tag from WebClientUtils. The
	 * result is set as HTML, so the text is treated as markup, not escaped.
	 */
	private void setTermsOfUseAndPolicyText(HTML htmlElement, String text)
	{
		String termsOfUseAnchor = WebClientUtils.getHtmlLinkTag("https://vendor.example/terms-of-use/", "Terms of Use");
		String privacyPolicyAnchor = WebClientUtils.getHtmlLinkTag("https://www.vendor.example/privacy/", "Privacy Policy");
		text = text.replace("Terms of Use", termsOfUseAnchor);
		text = text.replace("Privacy Policy", privacyPolicyAnchor);
		htmlElement.setHTML(text);
	}
}
