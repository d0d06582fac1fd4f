/*
 * Admin page with two forms: one switches each remote system integration on or off, the other
 * holds global remote-system settings. doInit registers both forms. doAdminPageLoad copies
 * whichever form was submitted into SystemGlobals and saves it. Turning the legacy JIRA
 * integration on creates or refreshes a "JIRA Project" selection review field from the JIRA
 * project list, and turning it off deletes that field with its items. print renders each form in
 * its own titled box.
 */
package com.welvitro.ccollab.controllers.remotesystems;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.controllers.AbstractAdminWizardPage;
import com.welvitro.ccollab.controllers.remotesystems.forms.IntegrationStatusForm;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTML controller for remote system integrations.
 * has a form for the integration status and a form for global settings.
 *
 */
public class AdminRemoteSystem extends AbstractAdminWizardPage {

	private static final Log log = LogFactory.getLog(AdminRemoteSystem.class);

    private IntegrationStatusForm integrationStatusForm;
    private RemoteSystemGlobalSettingsForm globalSettingsForm;

	public String getPageTitle() {
		return "Remote System Integrations";
	}

	@Override
	public IconImage getIcon() {
		return IconImage.REMOTE_SYSTEM;
	}

    @Override
    public void doInit() throws CollabException {
        super.doInit();

        // Clearing first keeps a re-init from registering the forms twice.
        getForms().clear();

        integrationStatusForm = new IntegrationStatusForm(engine);
        addForm(integrationStatusForm);

        globalSettingsForm = new RemoteSystemGlobalSettingsForm(engine);
        addForm(globalSettingsForm);
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) {
        if (fillFormSuccessful) {
            try {
                if (integrationStatusForm != null && integrationStatusForm.wasSubmitted()) {
                    SystemGlobals systemGlobals = engine.getSystemGlobals();
                    // The old flags for the four git-hosting integrations are read before the
                    // setters below overwrite them.
                    boolean wasBitbucketEnabled = systemGlobals.getEnableBitbucketIntegration();
                    boolean wasGithubEnabled = systemGlobals.getEnableGitHubIntegration();
                    boolean wasGitlabEnabled = systemGlobals.getEnableGitLabIntegration();
                    boolean wasAzureEnabled = systemGlobals.getEnableAzureGitIntegration();

                    boolean enableJiraLegacy = integrationStatusForm.isJiraLegacyEnabled();
                    boolean enableBitbucket = integrationStatusForm.isBitbucketEnabled();
                    boolean enableGithub = integrationStatusForm.isGitHubEnabled();
                    boolean enableGitlab = integrationStatusForm.isGitlabEnabled();
                    boolean enableAzure = integrationStatusForm.isAzureGitEnabled();

                    // The cache restarts only when one of Bitbucket, GitHub, GitLab or Azure
                    // changes; for example, switching GitHub from on to off restarts it, while
                    // toggling only TFS or JIRA does not.
                    if (wasBitbucketEnabled != enableBitbucket || wasGithubEnabled != enableGithub ||
                            wasGitlabEnabled != enableGitlab || wasAzureEnabled != enableAzure) {
                        RemoteSystemApiService.restartCache(engine);
                    }

                    systemGlobals.setEnableJiraLegacyIntegration(enableJiraLegacy);
                    systemGlobals.setEnableJiraIntegration(integrationStatusForm.isJiraEnabled());
                    systemGlobals.setEnableTfsIntegration(integrationStatusForm.isTfsEnabled());
                    systemGlobals.setEnableGitHubIntegration(enableGithub);
                    systemGlobals.setEnableBitbucketIntegration(enableBitbucket);
                    systemGlobals.setEnableGitLabIntegration(enableGitlab);
                    systemGlobals.setEnableAzureGitIntegration(enableAzure);

                    // The flags are saved before the JIRA checks, so the error returns below still
                    // keep the new switch values.
                    engine.saveAll();

                    MetaDataDescription metaDataJiraProject = getMetaDataJiraProject();
                    if (enableJiraLegacy) {
                        // Enabling legacy JIRA needs at least one JIRA_LEGACY remote system;
                        // returning here also skips the global settings form.
                        if (engine.remoteSystemsFind(1, RemoteSystemToken.JIRA_LEGACY.name()).isEmpty()) {
                            appendError("You should create JIRA_LEGACY configuration first!");
                            return null;
                        }
                        // A field with this title but a non-selection type blocks the change, and
                        // the error names its actual type.
                        if (metaDataJiraProject != null && metaDataJiraProject.getType() != MetaDataDescription.Type.SELECTION) {
                            appendError("Custom field with title JIRA Project already exists and has wrong format " +metaDataJiraProject.getType().name()) ;
                            return null;
                        }

                        if (metaDataJiraProject == null) {
                            // Creates the field as a selection field on reviews when none exists
                            // yet.
                            metaDataJiraProject = engine.metaDataDescriptionCreateSelectField("AdminReviewFields", "JIRA Project", "", 0, false, Review.class);
                        }

                        // Fills the field's choices from the legacy JIRA configuration's project
                        // list.
                        updateJiraProjectCustomField(metaDataJiraProject);

                    } else if (metaDataJiraProject != null) {
                        // When legacy JIRA is off, the select items are deleted before the field
                        // itself.
                        for (MetaDataSelectItem metaDataSelectItem : metaDataJiraProject.getDropDownMetaItems(false)) {
                            metaDataSelectItem.delete();
                        }
                        metaDataJiraProject.delete();
                    }

                    // A second save persists the field created, refreshed or deleted above.
                    engine.saveAll();
                }
                if (globalSettingsForm != null && globalSettingsForm.wasSubmitted()) {
                    // Applied separately from the status form, so both forms can be handled in one
                    // request unless an early return above stops it.
                    engine.getSystemGlobals().setRemoteSystemLoggingEnabled(globalSettingsForm.isRemoteLoggingEnabled());
                    engine.getSystemGlobals().setRemoteSystemGroupsSyncEnabled(globalSettingsForm.isGroupSyncEnabled());
                    engine.getSystemGlobals().setRemoteSystemUserAdminsEnabled(globalSettingsForm.isUserAdminsEnabled());
                    engine.saveAll();
                }
            } catch (Throwable t) {
                // Any failure is logged and shown as a generic error, with null returned as on the
                // other paths.
                log.error(t, t);
                appendError("Something went wrong");
            }
        }
        return null;
    }

    /**
     * Returns the first review field titled "JIRA Project" in "AdminReviewFields", or null when
     * there is none.
     */
    private MetaDataDescription getMetaDataJiraProject() {
        List<MetaDataDescription> metaDataList = engine.metaDataDescriptionsFind(1, "AdminReviewFields",
                "JIRA Project");

        if (!metaDataList.isEmpty()) {
            return metaDataList.get(0);
        }

        return null;

    }

    /**
     * Replaces the field's select items with the legacy JIRA project list; it does nothing when
     * the field is null or no configuration is returned.
     */
    private void updateJiraProjectCustomField(MetaDataDescription metaDataJiraProject) {

        if (metaDataJiraProject != null) {
            JiraLegacyConfigJson jiraConfig = new JiraService().checkConfiguration(engine);

            if (jiraConfig != null) {
                List<String> projectList = jiraConfig.getProjectList();
                String[] projectArray = new String[projectList.size()];
                engine.metaDataSetSelectItems(metaDataJiraProject, projectList.toArray(projectArray));
            }
        }
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        // The integration status form prints first, inside its own titled box.
        CommonHtml.printTitleBoxStart(out, "Integration Status");
        CommonHtml.printTitleBoxStartContent(out);
        integrationStatusForm.printAsLongForm(this, out);
        CommonHtml.printTitleBoxEnd(out);

        // The global settings form prints second, in a separate box.
        CommonHtml.printTitleBoxStart(out, "Global Settings");
        CommonHtml.printTitleBoxStartContent(out);
        globalSettingsForm.printAsLongForm(this, out);
        CommonHtml.printTitleBoxEnd(out);
    }

    @Override
    public String getHelpContextToken() {
        return "remote_system_integration";
    }

    @Override
    protected boolean isIndent() {
        return false;
    }
}
