/*
 * Runs the login screen. start puts the view into the panel and calls requireLogin, which resets
 * the view, warns when the user agent names a browser that is too old, shows the view, and then
 * fills in product branding and the login prompt from getLoginData. The view calls back into
 * login, resetPassword, createAccount and getCompanyLoginLogo as its presenter. What happens after
 * a successful login depends on whether callback or loginPlace was set last, because each setter
 * clears the other. When neither is set, it navigates to the dashboard.
 */
package com.welvitro.ccollab.webclient.login;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.ILoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.AsyncContext;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.place.DashboardPlace;
import com.welvitro.ccollab.webclient.place.LoginPlace;
import com.welvitro.ccollab.webclient.statistic.StatisticCollectionSystem;

public class LoginActivity extends AbstractActivity implements ILoginView.Presenter
{
  public interface ILoginActivityFactory
  {
    LoginActivity create();
  }

  private static final String TRACE_SUBSYSTEM = "Login";
  private static final String TRACE_LOAD_EVENT_GROUP = "load";

  private final IUnversionedClientApiAsync api;
  private final IErrorHandler errorHandler;
  private final IHtmlLinkifier linkifier;
  private final IMetrics metrics;
  private final ILoginView view;
  private final PlaceController placeController;

  /**
   * Only one of callback and loginPlace is non-null at a time, and the login success handler
   * checks callback first.
   */
  private SuccessCallback<String> callback;
  private LoginPlace loginPlace;

  private AsyncContext context;
  /**
   * Kept so that a successful login can unregister the prompt from the linkifier. It stays null
   * until the login data has loaded.
   */
  private HasHTML userLoginPrompt;

  /**
   * The string form lets an exact "7.0" Trident token skip parsing, while the float below is used
   * for the less-than comparison.
   */
  private static final String IE_TRIDENT_MINIMAL_SUPPORTED_VERSION = "7.0";
  private static final float IE_TRIDENT_MINIMAL_SUPPORTED_VERSION_VALUE = 7.0f;
  private static final String NOT_SUPPORTED_BROWSER_MESSAGE = "WARNING: We support IE 10+, FF 1.5+, Safari 3+ and Chrome 3+.";

  @Inject
  public LoginActivity(IUnversionedClientApiAsync api, ILoginView view, IErrorHandler errorHandler,
                       IHtmlLinkifier linkifier, IMetrics metrics, PlaceController placeController)
  {
    this.api = api;
    this.errorHandler = errorHandler;
    this.linkifier = linkifier;
    this.metrics = metrics;
    this.view = view;
    this.view.setPresenter(this);
    this.placeController = placeController;
  }

  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus)
  {
    panel.setWidget(view);
    requireLogin();
  }

  /**
   * Clearing loginPlace here sends a later successful login down the callback branch instead of
   * the redirect branch.
   */
  public void setCallback(SuccessCallback<String> callback)
  {
    this.callback = callback;
    loginPlace = null;
  }

  public void setLoginPlace(LoginPlace loginPlace)
  {
    this.loginPlace = loginPlace;
    callback = null;
  }

  @Override
  public void requireLogin()
  {
    metrics.trace(TRACE_SUBSYSTEM, TRACE_LOAD_EVENT_GROUP, "start");

    // A new context is created for each load and passed to ifActive and the linkifier. The
    // callback branch of login later sets it inactive.
    context = new AsyncContext();
    view.reset();
    // The empty default lets all the patterns run when the user agent cannot be read. None of them
    // match, so the browser is treated as supported.
    String uaStr = "";
    try
    {
      uaStr =  Window.Navigator.getUserAgent();
    }
    catch (UnsupportedOperationException ignored)
    {
    }

    MatchResult msieTridentMatcher = RegExp.compile("Trident/(\\d+.\\d+);").exec(uaStr);
    MatchResult chromeMatcher = RegExp.compile("Chrome\\/(\\d+.\\d+)").exec(uaStr);
    MatchResult ffMatcher = RegExp.compile("Firefox\\/(\\d+)").exec(uaStr);

    boolean supportedBrowser = true;

    // Chrome user agents also contain "Safari", so Chrome must be tested before the plain Safari
    // substring check. Example: "Trident/6.0;" gives "6.0", which is not "7.0", and 6.0 < 7.0
    // marks the browser unsupported.
    if (msieTridentMatcher != null)
    {
      String ietridentVersionString = msieTridentMatcher.getGroup(1);
      if (!ietridentVersionString.equals(IE_TRIDENT_MINIMAL_SUPPORTED_VERSION))
      {
        // If this inner pattern does not match the captured token, supportedBrowser stays true.
        MatchResult msieTridentVersionMatcher = RegExp.compile("(\\d{1,2}.\\d)b?").exec(ietridentVersionString);
        if (msieTridentVersionMatcher != null)
        {
          float version = Float.parseFloat(msieTridentVersionMatcher.getGroup(1));
          if (version < IE_TRIDENT_MINIMAL_SUPPORTED_VERSION_VALUE)
            supportedBrowser = false;
        }
      }
    }
    else if (chromeMatcher != null)
    {
      // Example: "Chrome/120.0" parses to 120.0, which is not below 3, so the browser stays
      // supported.
      float version = Float.parseFloat(chromeMatcher.getGroup(1));
      if (version < 3)
        supportedBrowser = false;
    }
    else if (ffMatcher != null)
    {
      // Only the major number is captured. "Firefox/1" parses to 1.0, which is below 1.5 and marks
      // the browser unsupported.
      float version = Float.parseFloat(ffMatcher.getGroup(1));
      if (version < 1.5)
        supportedBrowser = false;
    }
    else if (uaStr.contains("Safari"))
    {
      // Safari's own version is read from the "Version/N" token. A Safari string without that
      // token stays supported.
      MatchResult safariVersionMatcher = RegExp.compile("Version/(\\d+)").exec(uaStr);
      if (safariVersionMatcher != null)
      {
        if (Integer.parseInt(safariVersionMatcher.getGroup(1)) < 3)
          supportedBrowser = false;
      }
    }
    if (!supportedBrowser)
      view.setLoginWarningText(NOT_SUPPORTED_BROWSER_MESSAGE);
    view.show();
    metrics.trace(TRACE_SUBSYSTEM, TRACE_LOAD_EVENT_GROUP, "Displayed uninitialized login screen");
    // The success handler is wrapped first by the load's context and then by the error handler's
    // default error wrapping.
    api.getLoginData(errorHandler.defaultError(context.ifActive(new SuccessCallback<ILoginData>()
    {
      @Override
      public void onSuccess(ILoginData loginData)
      {
        metrics.trace(TRACE_SUBSYSTEM, TRACE_LOAD_EVENT_GROUP, "Loaded login data");

        view.setProductName(loginData.getProductPrimaryName(), loginData.getProductSecondaryName());
        view.setProductStyle(loginData.getProductStyleName());
        view.setProductFavoritesIcon(loginData.getFavoritesIconPath());

        view.setCreateAccountVisible(loginData.isAllowCreateNewUser());
        view.setResetPasswordVisible(loginData.isAllowResetPassword());

        userLoginPrompt = view.getUserLoginPrompt();
        // The prompt text is given to the linkifier together with a TextContainerCleaner built
        // from the same text.
        linkifier.setUserText(userLoginPrompt, context, loginData.getUserLoginPrompt(),
          new TextContainerCleaner(loginData.getUserLoginPrompt()));

        metrics.traceEnd(TRACE_SUBSYSTEM, TRACE_LOAD_EVENT_GROUP);
      }
    })));
  }

  @Override
  public void login(final String login, String password)
  {
    AsyncCallback<Boolean> loginCallback = new AsyncCallback<Boolean>()
    {
      @Override
      public void onSuccess(Boolean showFirstRunInit)
      {
        view.setProgressVisible(false);
        StatisticCollectionSystem.registerApllicationStartEvent();
        linkifier.unregisterUserText(userLoginPrompt);
        // The first-run case reloads the page at the "init" place URL and returns, skipping
        // callback, redirect and dashboard handling.
        if (showFirstRunInit)
        {
          String url = GWT.getHostPageBaseURL() + "#" + "init" + ":";
          WebClientUtils.reloadBrowser(url);
          return;
        }

        // The callback receives the login name, then the context is deactivated and the view is
        // reset and hidden before a full page reload.
        if (callback != null)
        {
          callback.onSuccess(login);
          context.setActive(false);
          view.reset();
          view.hide();
          WebClientUtils.reloadBrowser();
        }
        else if (loginPlace != null)
        {
          String redirectTo = loginPlace.getRedirectTo();
          // The stored redirect is appended to the host page base URL and loaded with a full
          // reload rather than through the place controller.
          String navigateUrl = GWT.getHostPageBaseURL() + redirectTo;
          WebClientUtils.reloadBrowser(navigateUrl);
        }
        else
        {
          placeController.goTo(DashboardPlace.INSTANCE);
        }
      }

      @Override
      public void onFailure(Throwable caught)
      {
        try
        {
          view.setProgressVisible(false);
          // Rethrowing inside try lets the catch clauses dispatch by type. A ServiceException
          // message is shown as login error text, and anything else goes to the error handler.
          throw caught;
        }
        catch (ServiceException e)
        {
          view.setLoginErrorText(e.getMessage());
        }
        catch (Throwable e)
        {
          errorHandler.onError(e);
        }
      }
    };

    // The login control is disabled while the request is in flight. It is enabled again in the
    // wrapper's afterCallback.
    view.setLoginEnabled(false);
    loginCallback = new AsyncCallbackWrapper<Boolean>(loginCallback)
    {
      @Override
      protected void afterCallback()
      {
        view.setLoginEnabled(true);
      }
    };

    api.login(login, password, loginCallback);
  }

  @Override
  public void resetPassword(final String login)
  {
    api.resetPassword(login, errorHandler.defaultError(new SuccessCallback<String>()
    {
      @Override
      public void onSuccess(String errorMessage)
      {
        view.setResetPasswordErrorText(errorMessage);
        // The server returns error text or null. Null is passed to the view as the error text and
        // is also treated as a successful reset.
        if (errorMessage == null)
          Window.alert("Your password has been reset.  You should receive an email soon with the new password.  If you do not, contact your system administrator for assistance.");
      }
    }));
  }

  @Override
  public void createAccount(final String login, String fullName, String email)
  {
    api.createAccount(login, fullName, email, errorHandler.defaultError(new SuccessCallback<String>()
    {
      @Override
      public void onSuccess(String errorMessage)
      {
        view.setCreateAccountErrorText(errorMessage);
        if (errorMessage == null)
        {
          view.reset();
          // After the account is created, it logs in with the new login name and an empty
          // password, going through the same success routing as a manual login.
          LoginActivity.this.login(login, "");
        }
      }
    }));
  }

  @Override
  public void getCompanyLoginLogo()
  {
    AsyncCallback<String> imageLogoCallBack = new AsyncCallback<String>()
    {
      @Override
      public void onFailure(Throwable caught)
      {
        // When the request fails, an empty string is set as the logo and no error is reported.
        view.setCustomerCompanyLoginLogo("");
      }

      @Override
      public void onSuccess(String imageData)
      {
        view.setCustomerCompanyLoginLogo(imageData);
      }
    };

    // Requests the image stored under "LOGIN_LOGO" as base64 data, which the success handler
    // passes unchanged to the view.
    api.getLogoImageBase64("LOGIN_LOGO", false, imageLogoCallBack);
  }
}
