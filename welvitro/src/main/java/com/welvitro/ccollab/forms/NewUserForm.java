package com.welvitro.ccollab.forms;

import com.welvitro.ccollab.controllers.UserPrefs;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputEmail;
import com.welvitro.html.form.InputText;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * A form to perform site-local user administration
 */
public class NewUserForm extends Form {

  private final InputText newUserLogin;
  private final InputText newUserName;
  private final InputEmail newUserEmail;


  /**
   * Construct a new account-creation form
   *
   * @param name the name of the form
   */
  public NewUserForm(String name) {
    super(name);

    setSubmitTitle("Create User");
    setMethod("POST");
    setHasRevert(false);
    setScrollPreserved(false);

    newUserLogin = new InputText();
    newUserLogin.setName("newuser_login");
    newUserLogin.setTitle("Log-in Username");

    // The product-specific hint is shown only when it is non-empty. This also decides whether
    // overrideLoginEncodedSubtext has any effect later.
    String subtext = Product.getFeatures().getCreateUserSubtext();
    if (!StringUtils.isEmpty(subtext)) {
      newUserLogin.setEncodedSubtext(subtext);
    }

    // Login must be 2 to 64 characters. The display name below has only a 2-character minimum, and
    // the email a 5-character minimum.
    newUserLogin.setMinLength(2);
    newUserLogin.setMaxLength(64);
    addInput(newUserLogin);

    newUserName = new InputText();
    newUserName.setName("newuser_fullname");
    newUserName.setTitle("Display Name");
    newUserName.setMinLength(2);
    addInput(newUserName);

    newUserEmail = new InputEmail();
    newUserEmail.setName("newuser_email");
    newUserEmail.setTitle("Email Address");
    newUserEmail.setMinLength(5);
    newUserEmail.setEncodedSubtext("Used for system notifications.");
    addInput(newUserEmail);
  }

  // replace the login subtext, only when one is already set
  public void overrideLoginEncodedSubtext(String subtext) {
    if (!StringUtils.isEmpty(newUserLogin.getEncodedSubtext())) {
      newUserLogin.setEncodedSubtext(subtext);
    }
  }


  /**
   * @param controller     the controller calling this method
   * @param loginOnCreate  will log in the current user using the created user's credentials
   * @param sendRedirect   whether to redirect to the new user's preferences page
   *
   * @return  always null
   */
  public Controller doSubmit(Controller controller, boolean loginOnCreate, boolean sendRedirect) {
    String login = newUserLogin.getValue();

    // create the user
    User user = controller.getEngine().userCreate(login);

    // A null user means the login is already taken. The method returns before any name, email or
    // login change, and the error goes on the calling controller.
    if (user == null) {
      controller.getLog().warn("Cannot create account.  Username already taken: " + login);
      controller.appendError("Username already taken: " + login);
      return null;
    }

    // Name and email are set first, then saved together in one call.
    user.setRealName(newUserName.getValue());
    user.setEmail(newUserEmail.getValue());
    user.save(true);

    // log in as the newly created user
    if (loginOnCreate) {
      // The session switches to the new account before the redirect is built, so the prefs page
      // loads as that user.
      controller.login(user);
    }

    // then a user-prefs page for the new user
    Controller redirect = new UserPrefs();
    // The userid page-state value tells the prefs page which account to show.
    redirect.overridePageStateInteger("userid", user.getId());
    redirect.appendMessage("New user " + user.getDisplayName() + " created.");

    // only send the redirect when asked to
    if (sendRedirect) {
      try {
        // Only IOException is caught. Any other failure from sendRedirect propagates, and the user
        // has already been saved by then.
        controller.getResponse().sendRedirect(redirect.getUrlToSelf());
      } catch (IOException e) {
        // if the redirect fails, tell the user to log in
        controller.getLog().error("unexpected error redirecting user after user-create");
        controller.appendMessage("Username `" + newUserName.getValue() + "` has been created.<br>" +
                                 "Log in using the form below.");
      }
    }

    return null;
  }
}
