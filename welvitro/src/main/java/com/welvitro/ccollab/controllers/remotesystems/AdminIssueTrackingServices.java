/*
 * Admin page for the work-item remote system configurations, shown as a single tab holding a
 * create form and, when a system is selected, an edit form. doInit builds the tab control and the
 * forms from the system named by the remoteSystemId request parameter. doAdminPageLoad then acts
 * on the submitted form: create, test connection, reload projects, or save. It also handles the
 * delete and template-action request parameters, and re-runs doInit after a create or delete so
 * the forms match the new state. The remoteSystem field is shared by the loading, editing and
 * saving steps.
 */
package com.welvitro.ccollab.controllers.remotesystems;

import com.google.common.base.Preconditions;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.controllers.AbstractAdminWizardPage;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemCreateForm;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemEditForm;
import com.welvitro.ccollab.controllers.remotesystems.tabs.WorkitemConfigTab;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTML controller for Remote Systems configuration.
 * has list of configurations and tabs with form for each remote system config.
 *
 */
public class AdminIssueTrackingServices extends AbstractAdminWizardPage {

	private static final Log log = LogFactory.getLog(AdminIssueTrackingServices.class);

    private static final String PARAM_DELETE_REMOTE_SYSTEM_ID = "deleteSystemId";

    private static final String HTML_REMOTE_SYSTEM_WAS_DELETED = "Remote system configuration deleted.";

    /**
     * The selected or just-created system; null when no positive ID was given or the lookup found
     * nothing.
     */
    RemoteSystem remoteSystem;
    private TabControl tabControl;
    private RemoteSystemCreateForm configCreateForm;
    /**
     * Built by doInit only while remoteSystem is non-null, so the null checks below guard pages
     * opened without a selection.
     */
    private RemoteSystemEditForm configEditForm;

	public String getPageTitle() {
		return " Issue-Tracking Services";
	}

	@Override
	public boolean hasEmDash() {
		return true;
	}

    @Override
    public void doInit() throws CollabException {
        super.doInit();

        // A new tab control on each init, so a re-init after create or delete replaces the tab
        // built earlier.
        tabControl = new TabControl("RemoteSystems");

        // Start from an empty form registry so forms are not registered twice when re-initialised.
        getForms().clear();

        // Must run before the edit form is built, because that form and the tab both take
        // remoteSystem.
        loadRemoteSystem();

        // The create form offers every remote system token of the WORKITEM type.
        configCreateForm = new RemoteSystemCreateForm(getEngine(), RemoteSystemToken.allOfType(RemoteSystemType.WORKITEM), getCurrentUser());
        addForm(configCreateForm);

        if (remoteSystem != null) {
            configEditForm = new RemoteSystemEditForm(getEngine(), remoteSystem,
                    "issueTrackingConfig");
            addForm(configEditForm);
        }

        // The tab gets both forms; configEditForm may be null here.
        WorkitemConfigTab remoteSystemConfigFormTab = new WorkitemConfigTab("Configure Remote Systems", remoteSystem,
                    configCreateForm, configEditForm, this);

        tabControl.addTab(remoteSystemConfigFormTab);
    }

    private void loadRemoteSystem() {
        String remoteSystemIdParameter = "remoteSystemId";

        // The parse falls back to 0, and any value of 0 or less leaves remoteSystem as it was;
        // this is how a system just assigned by the create path survives a re-init when the
        // request carries no ID.
        int remoteSystemId = NumberUtils.parseInteger(getRequest().getParameter(remoteSystemIdParameter), 0);

        if (remoteSystemId > 0) {
            remoteSystem = getEngine().loadEngineObjectById(RemoteSystem.class, remoteSystemId);
            if (remoteSystem == null) {
                String errorMessage = String.format("Remote system with ID %d does not exist.", remoteSystemId);
                // For example, remoteSystemId=12 with no stored system 12 reports "Remote system
                // with ID 12 does not exist." and leaves remoteSystem null.
                appendError(errorMessage);
            }
        }
    }

    /**
     * Every path returns null, so the request stays on this page; form actions need a successful
     * fill, but the delete and template steps run either way.
     */
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) {
        if (fillFormSuccessful) {
            try {
                if (configCreateForm != null && configCreateForm.wasSubmitted()) {
                        remoteSystem = configCreateForm.createRemoteSystem();
                        // Re-initialising with the new system in remoteSystem builds an edit form
                        // for it.
                        doInit();
                }

                if (configEditForm != null && configEditForm.wasSubmitted()) {
                    // Copies the submitted values into the in-memory system and returns the
                    // password fields that changed.
                    List<String> passwordsUpdated = configEditForm.copyFieldsIntoRemoteSystem();
                    // Counts as a save only when neither the test-connection nor the load-projects
                    // button was pressed.
                    boolean isSaved = !configEditForm.testConnectionButtonSubmitted() && !configEditForm.loadProjectsButtonSubmitted();
                    configEditForm.unHideAuthTokens(isSaved, passwordsUpdated);

                    if (configEditForm.testConnectionButtonSubmitted()) {
                        // Tests against the copied, unsaved values, so a connection can be checked
                        // before it is stored.
                        List<String> errors = RemoteSystemLifecycleManager.testConnection(remoteSystem);
                        // A null result throws here and ends up in the generic error handler
                        // below.
                        Preconditions.checkNotNull(errors);
                        processErrors(errors, "Connection to " + remoteSystem.getTitle() + " server was successful!");
                    } else if (configEditForm.loadProjectsButtonSubmitted()) {
                        // A null return means success; otherwise it holds the reason for the
                        // failure.
                        String errorMsg = configEditForm.updateProjects();
                        if (errorMsg == null) {
                            // Copies the fields again so the refreshed project list reaches the
                            // system, then rebuilds the JIRA Project field's choices.
                            configEditForm.copyFieldsIntoRemoteSystem();
                            updateJiraProjectCustomField(getMetaDataJiraProject());
                            appendMessage("Project list was successfully updated!");
                        } else {
                            appendError("Cannot update project list. " + errorMsg);
                        }
                    } else {
                        // Checked before saving; only the first message is shown, and the early
                        // return also skips the delete and template steps.
                        List<String> errorsOnDuplication = RemoteSystemLifecycleManager.findDuplicateRemoteSystem(remoteSystem);
                        if (!errorsOnDuplication.isEmpty()) {
                            appendError(errorsOnDuplication.get(0));
                            return null;
                        }
                        remoteSystem.save(true);
                    }
                }
            } catch (Throwable t) {
                // Any failure is logged and shown as a generic error; the delete and template
                // handling below still runs.
                log.error(t, t);
                appendError("Something went wrong");
            }
        }

        RemoteSystem remoteSystemToDelete;
        // Runs when the deleteSystemId parameter resolves to a stored system.
        if ((remoteSystemToDelete = getRemoteSystemToDelete()) != null) {
            RemoteSystemLifecycleManager.deleteRemoteSystem(getCurrentUser(), remoteSystemToDelete);

            // Rebuilds the forms and the tab so the deleted system no longer appears.
            doInit();
            appendMessage(HTML_REMOTE_SYSTEM_WAS_DELETED);
        }

        // Runs on every load; it does nothing unless an action parameter is present.
        updateJiraProjects();

        return null;
    }

    /**
     * Adds the JIRA Project field to, or removes it from, the active review fields of the template
     * given by templateId (fallback -1). It stops if the template or the field is missing, or the
     * template is inactive. A template in use is cloned first, and the change goes to the clone.
     * Action values other than "disable" and "enable" change nothing beyond that clone.
     */
    public void updateJiraProjects() {
        String actionParameter = getRequest().getParameter("action");
        if (actionParameter != null) {
            int templateIdParameter = NumberUtils.parseInteger(getRequest().getParameter("templateId"), -1);
            ReviewTemplate template = engine.loadEngineObjectById(ReviewTemplate.class, templateIdParameter);
            MetaDataDescription metaDataJiraProject = getMetaDataJiraProject();
            if (template != null && metaDataJiraProject != null)
            {
                if (!template.isActive())
                    return;

                Set<Integer> usedTemplates = engine.getInUseReviewTemplates();
                if (usedTemplates.contains(template.getId())) {
                    template = template.cloneTemplate(true);
                }

                if ("disable".equals(actionParameter)) {
                    List<MetaDataDescription> activeReviewFieldDescriptions = template.getReviewFieldDescriptions(true);
                    // Removal uses list equality; the list is unchanged if the field is absent.
                    activeReviewFieldDescriptions.remove(metaDataJiraProject);
                    template.setReviewFieldDescriptions(activeReviewFieldDescriptions);
                    template.save(true);
                } else if ("enable".equals(actionParameter)) {
                    List<MetaDataDescription> activeReviewFieldDescriptions = template.getReviewFieldDescriptions(true);
                    activeReviewFieldDescriptions.add(metaDataJiraProject);
                    template.setReviewFieldDescriptions(activeReviewFieldDescriptions);
                    template.save(true);
                }
            }
        }
    }

    /**
     * Replaces the field's select items with the project list from the legacy JIRA configuration;
     * for example, ["ABC", "XYZ"] becomes two items. It does nothing when the field is null or
     * checkConfiguration returns null.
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

    /**
     * Returns the first review field titled "JIRA Project" in the "AdminReviewFields" group, or
     * null when there is none.
     */
    private MetaDataDescription getMetaDataJiraProject() {
        List<MetaDataDescription> metaDataList = engine.metaDataDescriptionsFind(1, "AdminReviewFields",
                "JIRA Project");

        if (!metaDataList.isEmpty()) {
            return metaDataList.get(0);
        }

        return null;

    }


    private RemoteSystem getRemoteSystemToDelete() {
        return engine.loadEngineObjectById(RemoteSystem.class,
                NumberUtils.parseInteger(getRequest().getParameter(PARAM_DELETE_REMOTE_SYSTEM_ID), 0));
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        // Only one tab is ever added, so index 0 is that tab.
        tabControl.setActiveTabIndex(0);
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
