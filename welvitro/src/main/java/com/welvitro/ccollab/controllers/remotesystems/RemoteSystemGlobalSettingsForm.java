/*
 * Builds the "globalSettings" form with three Yes/No inputs: detailed remote system logging, group
 * sync, and letting regular users configure remote systems. Defaults are read once from the
 * engine's system globals when the form is constructed, so an edit made after that point does not
 * appear until a new form is built. The form has no revert button and its submit button is titled
 * Save. The package-private getters return the submitted values, and each falls back to false when
 * its input gives no boolean. Persisting those values is left to callers in the same package.
 */
package com.welvitro.ccollab.controllers.remotesystems;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;

public class RemoteSystemGlobalSettingsForm extends Form {

  private InputBoolean enableRsLogging;
  private InputBoolean enableGroupsSync;
  private InputBoolean enableUserAdmins;

  public RemoteSystemGlobalSettingsForm(Engine engine) {
    super("globalSettings");
    setHasRevert(false);
    setSubmitTitle("Save");

    // The constructor arguments are the "No" and "Yes" labels, given in that order for all three
    // inputs.
    enableRsLogging = new InputBoolean("No", "Yes");
    enableRsLogging.setName("enable-rs-logging");
    enableRsLogging.setTitle("Enable Detailed Logging");
    enableRsLogging.setEncodedHelpDoc("Enable detailed logging for GitHub, GitLab and/or Bitbucket integrations.  " +
            "The log will be saved to the remoteSystem.log file located in the tomcat/logs directory.  " +
            "Detailed logging is not typically needed.");
    enableRsLogging.setDefaultValue(engine.getSystemGlobals().getRemoteSystemLoggingEnabled());
    addInput(enableRsLogging);

    enableGroupsSync = new InputBoolean("No", "Yes");
    enableGroupsSync.setName("enable-groups-sync");
    enableGroupsSync.setTitle("Enable Group Sync");
    enableGroupsSync.setEncodedHelpDoc("Pull groups from repository hosting service. Tie Collaborator " +
            "security to them by setting review access restrictions in System -> Access Restrictions");
    enableGroupsSync.setDefaultValue(engine.getSystemGlobals().getRemoteSystemGroupsSyncEnabled());
    addInput(enableGroupsSync);

    enableUserAdmins = new InputBoolean("No", "Yes");
    enableUserAdmins.setName("enable-user-admins");
    enableUserAdmins.setTitle("Allow Users to Configure Remote Systems");
    enableUserAdmins.setEncodedHelpDoc("Allow regular users with permission to configure remote systems");
    enableUserAdmins.setDefaultValue(engine.getSystemGlobals().getRemoteSystemUserAdminsEnabled());
    addInput(enableUserAdmins);
  }

  boolean isRemoteLoggingEnabled() {
    // False is the fallback when the input has no value, and the other two getters follow the same
    // rule.
    return enableRsLogging.getValueBoolean(false);
  }

  boolean isGroupSyncEnabled() {
    return enableGroupsSync.getValueBoolean(false);
  }

  boolean isUserAdminsEnabled() {
    return enableUserAdmins.getValueBoolean(false);
  }

}
