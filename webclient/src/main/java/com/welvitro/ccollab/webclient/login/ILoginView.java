package com.welvitro.ccollab.webclient.login;

import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.IsWidget;

/** Defines the API for communication between the common Login view implementation and the login mechanism that the user employs, e.g. clean or SSO. */
public interface ILoginView extends IsWidget
{
  /**
   * Callbacks the view invokes on user actions; LoginActivity implements this and registers itself
   * through setPresenter.
   */
  interface Presenter
  {
    void requireLogin();

    void login(String login, String password);

    void resetPassword(String login);

    void createAccount(String login, String fullName, String email);

    void getCompanyLoginLogo();
  }

  void setPresenter(Presenter presenter);

  void setProductName(String primaryName, String secondaryName);

  void setLogin(String login);

  /** Retrieves the HTML element into which to put the user login prompt. For example, for SSO could contain the link to the SSO login form. */
  HasHTML getUserLoginPrompt();

  void setLoginEnabled(boolean enabled);

  void setCreateAccountVisible(boolean visible);

  void setResetPasswordVisible(boolean visible);

  void reset();

  void show();

  void hide();

  void setLoginErrorText(String text);

  void setLoginWarningText(String text);

  /**
   * Called with null when the reset succeeded, so implementations must accept null to clear the
   * message.
   */
  void setResetPasswordErrorText(String text);

  /**
   * Called with null when the account was created, so null must be accepted.
   */
  void setCreateAccountErrorText(String text);

  void setProductStyle(String styleName);

  void setProductFavoritesIcon(String favoritesIconPath);

  /**
   * Receives an empty string when the logo request fails.
   */
  void setCustomerCompanyLoginLogo(String logo);

  void setProgressVisible(boolean visible);
}
