/*
 * Serves the admin page for repository hosting services, which has two tabs: a manual tab for
 * creating, editing and moving remote systems, and an "easy add" tab that picks a hosting type and
 * then a form for that type. doInit reads the request (remoteSystemId, remoteSystemToken), builds
 * the forms and both tabs, and may run again during one request after a submission changes state.
 * doAdminPageLoad runs the handler for each submitted form, then handles a delete request, then
 * purges the current system from the engine cache. All handlers share remoteSystem, the form
 * fields, activeTab and reset, and print uses activeTab to pick which tab is shown.
 */
package com.welvitro.ccollab.controllers.remotesystems;

import com.google.common.base.Preconditions;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.controllers.AbstractAdminWizardPage;
import com.welvitro.ccollab.controllers.remotesystems.forms.GitHubPollingTransferForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemCreateForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemEditForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddAzureGitForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddBitbucketSaasForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddBitbucketServerForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddChooseTypeForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddGithubForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddGitlabForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.easyadd.EasyAddRemoteSystemForm;
import com.welvitro.ccollab.controllers.remotesystems.tabs.EasyAddTab;
import com.welvitro.ccollab.controllers.remotesystems.tabs.PullRequestConfigTab;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminRepositoryHostingServices extends AbstractAdminWizardPage {

  private static final Log log = LogFactory.getLog(AdminRepositoryHostingServices.class);
  private static final String PARAM_DELETE_REMOTE_SYSTEM_ID = "deleteSystemId";
  private static final String HTML_REMOTE_SYSTEM_WAS_DELETED = "Remote system configuration deleted.";
  private static final String NO_REPOSITORIES_FOUND = "No repositories were found for this configuration";
  private static final String SECRET_VALIDATION_ERROR = "Secret must be at least 8 characters long";
  private TabControl tabControl;
  /**
   * Index into the tabs in the order doInit adds them: 0 is the configure tab and 1 is the easy
   * add tab.
   */
  private int activeTab = 0;
  /**
   * Set by the easy add back button so that the next doInit ignores the remoteSystemToken
   * parameter and shows the type chooser again.
   */
  private boolean reset = false;

  private RemoteSystem remoteSystem;
  private RemoteSystemCreateForm configCreateForm;
  private RemoteSystemEditForm configEditForm;
  private GitHubPollingTransferForm gitHubPollingTransferForm;
  private EasyAddChooseTypeForm easyAddChooseTypeForm;
  private EasyAddRemoteSystemForm easyAddRemoteSystemForm;
  /**
   * The hosting type chosen for easy add, handed to EasyAddTab.
   */
  private RemoteSystemToken easyAddRemoteSystemToken;

  public String getPageTitle() {
    return " Repository Hosting Services";
  }

  public boolean hasEmDash() {
    return true;
  }

  @Override
  public String getWhyNotEnabled(User currentUser) {
    if (!userCanEditThisPage(currentUser))
      return "You must be an administrator to access the Repository Hosting Services screen.";
    return null;
  }

  @Override
  protected String getWhyCanNotChange() {
    if (!userCanEditThisPage(getCurrentUser()))
      return "You must be an administrator to make changes on the Repository Hosting Services screen.";
    return null;
  }
  
  /**
   * Both permission messages depend on this check: either an administrator or a remote systems
   * admin may see and change the page.
   */
  private boolean userCanEditThisPage(User currentUser) {
    return currentUser.isAdministrator() || currentUser.isRemoteSystemsAdmin();
  }

  @Override
  public void doInit() throws CollabException {
    super.doInit();

    tabControl = new TabControl("RemoteSystems");

    // Handlers call doInit again after a submission, so the registered forms are cleared first to
    // keep each form from being added twice.
    getForms().clear();

    // Must run before the edit form is built, because that form exists only when remoteSystem is
    // non-null.
    loadRemoteSystem();

    configCreateForm = new RemoteSystemCreateForm(getEngine(), RemoteSystemToken.allOfType(RemoteSystemType.PR), getCurrentUser());
    addForm(configCreateForm);

    if (remoteSystem != null) {
      configEditForm = new RemoteSystemEditForm(getEngine(), remoteSystem, "repoHostingConfig");
      addForm(configEditForm);
    }

    gitHubPollingTransferForm = new GitHubPollingTransferForm(getEngine());
    addForm(gitHubPollingTransferForm);

    easyAddChooseTypeForm = new EasyAddChooseTypeForm();
    addForm(easyAddChooseTypeForm);

    PullRequestConfigTab remoteSystemConfigFormTab =
      new PullRequestConfigTab("Configure Remote Systems", remoteSystem, configCreateForm, configEditForm, gitHubPollingTransferForm, this);
    tabControl.addTab(remoteSystemConfigFormTab);

    // Has to run before EasyAddTab is built so the tab receives the form and token for this
    // request.
    createEasyAddForm();

    EasyAddTab easyAddTab = new EasyAddTab("Easy Add Repository",
      easyAddChooseTypeForm,
      easyAddRemoteSystemForm,
      easyAddRemoteSystemToken,
      this);
    tabControl.addTab(easyAddTab);
  }

  /**
   * Builds the easy add form from the remoteSystemToken request parameter unless reset is set; for
   * example "GITLAB" gives an EasyAddGitlabForm. A name that is not an enum constant makes
   * Enum.valueOf throw IllegalArgumentException, and constants without a case leave the form
   * unchanged.
   */
  private void createEasyAddForm() {
    String token = getRequest().getParameter("remoteSystemToken");
    if (!reset && token != null) {
      easyAddRemoteSystemToken = RemoteSystemToken.valueOf(token);
      switch (easyAddRemoteSystemToken) {
        case GITHUB: {
          easyAddRemoteSystemForm = new EasyAddGithubForm(engine, easyAddRemoteSystemToken, userCurrent);
          addForm(easyAddRemoteSystemForm);
          break;
        }
        case GITLAB: {
          easyAddRemoteSystemForm = new EasyAddGitlabForm(engine, easyAddRemoteSystemToken, userCurrent);
          addForm(easyAddRemoteSystemForm);
          break;
        }
        case BITBUCKET: {
          easyAddRemoteSystemForm = new EasyAddBitbucketSaasForm(engine, easyAddRemoteSystemToken, userCurrent);
          addForm(easyAddRemoteSystemForm);
          break;
        }
        case BITBUCKET_SERVER: {
          easyAddRemoteSystemForm = new EasyAddBitbucketServerForm(engine, easyAddRemoteSystemToken, userCurrent);
          addForm(easyAddRemoteSystemForm);
          break;
        } case AZURE_GIT: {
          easyAddRemoteSystemForm = new EasyAddAzureGitForm(engine, easyAddRemoteSystemToken, userCurrent);
          addForm(easyAddRemoteSystemForm);
          break;
        }
      }
    }
  }

  /**
   * A missing or non-numeric id parses to 0, which leaves remoteSystem as it was; for example
   * remoteSystemId=42 with no such row adds the error "Remote system with ID 42 does not exist."
   * and leaves it null.
   */
  private void loadRemoteSystem() {
    int remoteSystemId =
      NumberUtils.parseInteger(getRequest().getParameter("remoteSystemId"), 0);
    if (remoteSystemId > 0) {
      remoteSystem =
        getEngine().loadEngineObjectById(RemoteSystem.class,
          remoteSystemId);
      if (remoteSystem == null) {
        String errorMessage = String.format("Remote system with ID %d does not exist.", remoteSystemId);
        appendError(errorMessage);
      }
    }
  }

  @Override
  protected Controller doAdminPageLoad(boolean fillFormSuccessful) {
    if(fillFormSuccessful)
      fillFormSuccessful();
    // Deletion runs whether or not the form fill succeeded.
    processDeleteRemoteSystem(getRemoteSystemToDelete());
    // Collections.singletonList accepts null, so this runs even when no system is loaded.
    engine.purgeFromCache(Collections.singletonList(remoteSystem));
    return null;
  }
  
  /**
   * Any Throwable from the handlers is logged and shown as one generic error, so the page still
   * loads.
   */
  private void fillFormSuccessful() {
    try {
      processFillFormSuccessful();
    } catch(Throwable t) {
      log.error(t,t);
      appendError("Something went wrong");
    }
  }

  /**
   * Each form is checked in turn, so more than one handler can run in a single request. After a
   * create, doInit keeps the new remoteSystem unless the request carries a positive
   * remoteSystemId, so the edit form opens on the system that was just made.
   */
  private void processFillFormSuccessful() {
    if (configCreateForm != null && configCreateForm.wasSubmitted()) {
      activeTab = 0;
      remoteSystem = configCreateForm.createRemoteSystem();
      // The API service cache is restarted so that it includes the new system.
      RemoteSystemApiService.restartCache(engine);
      doInit();
    }
    if (gitHubPollingTransferForm != null && gitHubPollingTransferForm.wasSubmitted()) {
      processGitHubPollingForm();
    }
    if (configEditForm != null && configEditForm.wasSubmitted()) {
      activeTab = 0;
      processConfigEditForm();
    }
    if (easyAddChooseTypeForm != null && easyAddChooseTypeForm.wasSubmitted()) {
      processEasyAddChooseForm();
    }
    if (easyAddRemoteSystemForm != null && easyAddRemoteSystemForm.wasSubmitted()) {
      processEasyAddRemoteForm();
    }
  }

  /**
   * Stores the chosen type for EasyAddTab; the type-specific form itself is built from the request
   * parameter during doInit.
   */
  private void processEasyAddChooseForm() {
    activeTab = 1;
    easyAddRemoteSystemToken = easyAddChooseTypeForm.getType();
    doInit();
  }

  private void processEasyAddRemoteForm() {
    try {
      // Back clears the form and sets reset, so the re-init shows the type chooser instead of
      // rebuilding the same form.
      if (easyAddRemoteSystemForm.backButtonSubmitted()) {
        activeTab = 1;
        reset = true;
        easyAddRemoteSystemForm = null;
        doInit();

      } else if (easyAddRemoteSystemForm.loadRepositoriesButtonSubmitted()) {
        activeTab = 1;
        // A false return means no repositories were found, which shows as a warning and keeps the
        // easy add tab open.
        boolean loaded = easyAddRemoteSystemForm.loadRepositories();
        if (!loaded) {
          appendWarning(NO_REPOSITORIES_FOUND);
        }
      } else {
        activeTab = 0;
        // The returned string goes to processError along with the success text. The two validation
        // messages are matched by exact string equality and keep the user on the easy add tab so
        // they can correct input.
        String response = easyAddRemoteSystemForm.createRemoteSystems();
        processError(response, "Webhooks for selected repositories were configured successfully.");
        if (NO_REPOSITORIES_FOUND.equals(response) || SECRET_VALIDATION_ERROR.equals(response)) {
          activeTab = 1;
        }
      }
    } catch (IOException e) {
      appendError(e.getMessage());
      log.error(e.getMessage());
    }
  }

  private void processConfigEditForm() {
    // Field values are copied into remoteSystem before any action, so a connection test uses the
    // values just entered. Only the plain save button counts as a save when the auth tokens are
    // re-shown.
    List<String> passwordsUpdated = configEditForm.copyFieldsIntoRemoteSystem();
    boolean isSaved =
      !(configEditForm.testConnectionButtonSubmitted() || configEditForm.updateWebhookButtonSubmitted());
    configEditForm.unHideAuthTokens(isSaved, passwordsUpdated);

    if (configEditForm.testConnectionButtonSubmitted()) {
      List<String> errors = RemoteSystemLifecycleManager.testConnection(remoteSystem);
      // Throws NullPointerException on a null list, which fillFormSuccessful turns into the
      // generic error.
      Preconditions.checkNotNull(errors);
      processErrors(errors, "Connection to " + remoteSystem.getTitle() + " server was successful!");
    } else {
      // A connection test skips this check; a save or a webhook update stops on the first
      // duplicate message, and that early return also skips the webhook status refresh below.
      List<String> duplicated = RemoteSystemLifecycleManager.findDuplicateRemoteSystem(remoteSystem);
      if (duplicated != null && !duplicated.isEmpty()) {
        appendError(duplicated.get(0));
        return;
      }
      if (configEditForm.updateWebhookButtonSubmitted()) {
        List<String> errors = RemoteSystemLifecycleManager.updateWebhooks(remoteSystem);
        processErrors(errors, "Webhook was successfully updated");
      } else
        RemoteSystemLifecycleManager.initServices(getCurrentUser(), remoteSystem, true);
    }

    // Refreshes the shown webhook status after a test, a save or a webhook update.
    configEditForm.setWebhookStatus(RemoteSystemLifecycleManager.getWebhookStatus(remoteSystem));
  }

  private void processGitHubPollingForm() {
    activeTab = 0;
    // The transfer returns a list of error messages, and doInit then rebuilds the forms from the
    // updated state.
    List<String> errors = gitHubPollingTransferForm.transfer();
    processErrors(errors);
    doInit();
  }

  /**
   * Null means either that no delete was requested or that the id did not load, so nothing
   * happens.
   */
  private void processDeleteRemoteSystem(RemoteSystem remoteSystemToDelete) {
    if (remoteSystemToDelete == null)
      return;

    activeTab = 0;
    RemoteSystemLifecycleManager.deleteRemoteSystem(getCurrentUser(), remoteSystemToDelete);
    doInit();
    appendMessage(HTML_REMOTE_SYSTEM_WAS_DELETED);
  }

  private RemoteSystem getRemoteSystemToDelete() {
    // A missing or non-numeric deleteSystemId parses to 0 before the lookup.
    return engine
      .loadEngineObjectById(RemoteSystem.class, NumberUtils.parseInteger(getRequest().getParameter(PARAM_DELETE_REMOTE_SYSTEM_ID), 0));
  }

  @Override
  protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
    // Handlers may change activeTab during load, so it is applied here just before rendering.
    tabControl.setActiveTabIndex(activeTab);
    tabControl.emit(out);
  }

  @Override
  public String getHelpContextToken() {
    return null;
  }

  @Override
  protected boolean isIndent() {
    return true;
  }
}
