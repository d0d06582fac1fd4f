/*
 * Builds the edit page for one remote-system configuration and writes the edited values back into
 * it. The constructor lays out a hidden id, the title, action buttons, and one input per
 * documented, server-side property of the system's config class. It swaps in special selectors for
 * the Azure Git reopen triggers and for the pull-request merge and close actions. After submission
 * the caller checks which button was pressed, then calls copyFieldsIntoRemoteSystem,
 * updateProjects or setWebhookStatus. unHideAuthTokens then sets each auth-token input's flag from
 * whether the save happened and which tokens changed.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReview;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitConfig;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.github.GithubAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.github.GithubAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitlabAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitlabAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraHelper;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemovePasswordMaskUtil;
import com.welvitro.ccollab.html.remotesystem.MultipleCheckboxesSelector;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.beans.IBeanFormConnector;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteSystemEditForm extends Form {

	private static final Log log = LogFactory.getLog(RemoteSystemEditForm.class);

	private static final String API_TOKEN = "api-token";
	/**
	 * Button titles double as identifiers: the ...ButtonSubmitted checks compare the submitted
	 * button with these same strings, so changing a title here changes both.
	 */
	private static final String TEST_CONNECTION = "Test Connection";
	private static final String LOAD_PROJECTS = "Load Projects";
	private static final String UPDATE_WEBHOOK = "Update Webhook";

	private RemoteSystem remoteSystem;
	private Engine engine;

	public RemoteSystemEditForm(Engine engine, RemoteSystem remoteSystem, String name) {
		super(name);
		this.remoteSystem = remoteSystem;
		this.engine = engine;

		InputHidden inputId = new InputHidden("remoteSystemId", remoteSystem.getId().toString());
		addInput(inputId);

		InputText inputTitle = new InputText();
		inputTitle.setTitle("Title");
		inputTitle.setName("remoteSystemTitle");
		inputTitle.setMaxLength(255);
		inputTitle.setWidth(60);
		inputTitle.setValue(remoteSystem.getTitle());
		addInput(inputTitle);

		InputButton inputTestConnection = new InputButton();
		inputTestConnection.setName("testConnection");
		inputTestConnection.setTitle(TEST_CONNECTION);
		addSubmit(inputTestConnection);

		// Only the two Jira kinds get the Load Projects button, and the token comparison ignores
		// case.
		if (RemoteSystemToken.JIRA_LEGACY.name().equalsIgnoreCase(remoteSystem.getToken())
			|| RemoteSystemToken.JIRA.name().equalsIgnoreCase(remoteSystem.getToken())
		) {
			InputButton inputUpdateProjects = new InputButton();
			inputUpdateProjects.setName("updateProjects");
			inputUpdateProjects.setTitle(LOAD_PROJECTS);
			addSubmit(inputUpdateProjects);
		}

		RemoteSystemConfig remoteSystemConfig = remoteSystem.getJsonConfig();

		// Properties are walked in sorted order, so their inputs are added in that order;
		// undocumented properties and those without server affinity get no input.
		for (ValidateBeanProperty<RemoteSystemConfig> property : getConfigurationProperties(remoteSystem.getJsonConfigClass())) {
			if (property.isUndocumented()) continue;

			if (property.hasAffinity(ValidateBean.ClientAffinity.Client.SERVER)) {
				IBeanFormConnector connector = ValidateBeanHtmlUtils.getBeanFormConnector(property);
				// With no stored config, the input starts without a value.
				IFormInput input = connector.createFormInput(property, remoteSystemConfig != null ? ValidateBeanUtils.get(property, remoteSystemConfig) : null);

				// For Azure Git, the generic ReopenReview input is replaced by two checkboxes, one
				// per trigger. A box is ticked only when a stored ReopenReview exists and its flag
				// for that trigger is true.
				if (property.beanProp.getPropertyType().equals(ReopenReview.class) && RemoteSystemToken.AZURE_GIT.name().equals(remoteSystem.getToken())) {
					MultipleCheckboxesSelector reopenReviewSelector = new MultipleCheckboxesSelector();
					AzureGitConfig config = (AzureGitConfig)remoteSystem.getJsonConfig();
					ReopenReview reopenReview = config == null ? null : config.getReopenReview();
					reopenReviewSelector.addOption(ReviewReopenTrigger.PR_UPDATE, reopenReview != null && (boolean) reopenReview.getProperties().get(ReviewReopenTrigger.PR_UPDATE));
					reopenReviewSelector.addOption(ReviewReopenTrigger.COMMENT, reopenReview != null && (boolean) reopenReview.getProperties().get(ReviewReopenTrigger.COMMENT));
					reopenReviewSelector.setName(property.token);
					reopenReviewSelector.setTitle(property.label);
					input = reopenReviewSelector;
				}

				// The actions on a pull request at a review's end are offered as the host's choices,
				// as its easy-add form offers them, with the stored name selected; the chosen name is
				// stored.
				IDropDownItem[] actions = pullRequestActions(property.token);
				if (actions != null) {
					InputSelect<IDropDownItem> actionSelector = new InputSelect<IDropDownItem>();
					actionSelector.addItems(actions);
					actionSelector.setValue(input.getDefaultValue());
					actionSelector.setName(property.token);
					actionSelector.setTitle(property.label);
					input = actionSelector;
				}

				// Branch help text is set on whichever input survived the swaps above, and only
				// for pull-request system types.
				if (RemoteSystemType.isPullRequest(remoteSystem.getType())) {
					if ("branch".equals(property.token)) {
						input.setEncodedHelpDoc("Comma-separated list of branches." +
							"<br><a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression can be used. Use ' * ' to track all branches." +
							"<br>If left empty, only default branch will be tracked.");
					}
					if ("branch-to-ignore-pushes".equals(property.token)) {
						input.setEncodedHelpDoc("Comma-separated list of branches for which pushes should be ignored." +
							"<br><a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression can be used. Use ' * ' to ignore all branches.");
					}
				}

				addInput(input);
			}
		}

		// The webhook status and its button appear for PR and PR_WORKITEM types except GitHub
		// Polling. The status is read once, when the form is built, and setWebhookStatus can
		// replace it later.
		if (
			(remoteSystem.getType().equals(RemoteSystemType.PR.name()) || remoteSystem.getType().equals(RemoteSystemType.PR_WORKITEM.name()))
			&& !remoteSystem.getToken().equals(RemoteSystemToken.GITHUB_POLLING.name())
		) {
			InputText webhookStatus = new InputText();
			webhookStatus.setTitle("Webhook status");
			webhookStatus.setName("webhookStatus");
			webhookStatus.setReadOnly(true);
			webhookStatus.setValue(RemoteSystemLifecycleManager.getWebhookStatus(remoteSystem));
			addInput(webhookStatus);
			InputButton updateWebhook = new InputButton();
			updateWebhook.setTitle(UPDATE_WEBHOOK);
			updateWebhook.setName("updateWebhook");
			addSubmit(updateWebhook);
		}
	}

	/**
	 * Compares the pressed button's title with the constant; the other two checks work the same
	 * way.
	 */
	public boolean testConnectionButtonSubmitted() {
		return getSubmittedButton().equals(TEST_CONNECTION);
	}

	public boolean loadProjectsButtonSubmitted() {
		return getSubmittedButton().equals(LOAD_PROJECTS);
	}

	public boolean updateWebhookButtonSubmitted() {
		return getSubmittedButton().equals(UPDATE_WEBHOOK);
	}

	/**
	 * The choices of the host of this system for the property "auto-merge" or "auto-close"; null
	 * for any other property.
	 */
	private IDropDownItem[] pullRequestActions(String token) {
		// Example: for a GITLAB system, "auto-merge" gives the GitlabAutoMerge values and
		// "auto-close" the GitlabAutoClose values, while "branch" gives null, so the generic input
		// stays.
		boolean merge = "auto-merge".equals(token);
		if (!merge && !"auto-close".equals(token)) return null;
		// Enum.valueOf throws IllegalArgumentException when the stored token names no
		// RemoteSystemToken constant, so the stored token must be an exact constant name.
		switch (RemoteSystemToken.valueOf(remoteSystem.getToken())) {
			case GITHUB:
			// GitHub Polling shares GitHub's choices; both Bitbucket kinds share one close list,
			// but their merge lists differ.
			case GITHUB_POLLING:
				return merge ? GithubAutoMerge.values() : GithubAutoClose.values();
			case GITLAB:
				return merge ? GitlabAutoMerge.values() : GitlabAutoClose.values();
			case BITBUCKET:
				return merge ? BitbucketSaasAutoMerge.values() : BitbucketAutoClose.values();
			case BITBUCKET_SERVER:
				return merge ? BitbucketServerAutoMerge.values() : BitbucketAutoClose.values();
			case AZURE_GIT:
				return merge ? AzureGitAutoMerge.values() : AzureGitAutoClose.values();
			default:
				return null;
		}
	}

	/**
	 * Sorts a copy, leaving the list from ValidateBeanUtils in its own order. The constructor and
	 * unHideAuthTokens both walk the properties in this sorted order.
	 */
	private List<ValidateBeanProperty<RemoteSystemConfig>> getConfigurationProperties(Class clazz) {
		List<ValidateBeanProperty<RemoteSystemConfig>> properties = new ArrayList<ValidateBeanProperty<RemoteSystemConfig>>(ValidateBeanUtils.getValidateBeanProperties(clazz));
		Collections.sort(properties);
		return properties;
	}

	/**
	 * Method copies all configuration settings from internal field to remoteSystem
	 */
	public List<String> copyFieldsIntoRemoteSystem()
	{
		// The config is built afresh with the class's no-argument constructor and filled from the
		// form. It is then passed to RemovePasswordMaskUtil together with the stored config, and
		// the returned object is what gets saved.
		Validate.notNull(remoteSystem);

		try {
			RemoteSystemConfig config = (RemoteSystemConfig) remoteSystem.getJsonConfigClass().getConstructor().newInstance();
			// The previous config is taken before setConfig replaces the stored text, so
			// findAuthTokensUpdated compares the old values with the new ones.
			RemoteSystemConfig prevConfig = remoteSystem.getJsonConfig();
			ValidateBeanHtmlUtils.setBeanFromForm(this, config);
			config = RemovePasswordMaskUtil.restoreMaskedFields(remoteSystem.getJsonConfig(), config);
			remoteSystem.setTitle(getInputByName("remoteSystemTitle").getValue());
			remoteSystem.setConfig(JsonUtils.createObjectMapper().writeValueAsString(config));
			// A null or empty repo URI becomes "", and one trailing slash is cut: "org/repo/"
			// becomes "org/repo", while "org/repo//" keeps one slash.
			String repoUri = Strings.isNullOrEmpty(config.getRepoUri()) ? "" : config.getRepoUri();
			if (repoUri.endsWith("/")) {
				repoUri = repoUri.substring(0, repoUri.lastIndexOf('/'));
			}
			remoteSystem.setRepo(repoUri);
			JiraHelper.createExternalLinks(remoteSystem);

			return RemovePasswordMaskUtil.findAuthTokensUpdated(prevConfig, config);
		} catch (ValidateBeanConversionException e) {
			throw new IllegalStateException("Form was not validated: " + e.getMessage(), e);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Something wrong with JSON conversion: " + e.getMessage(), e);
		} catch (Exception e) {
			// log any other failure and report no updated auth tokens
			log.error(e);
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Returns null on success or the integration error's message. The projects input is filled
	 * only when both the fetched text and an input named "projects" exist.
	 */
	public String updateProjects() {
		try {
			String projects = JiraHelper.getJiraProjects(remoteSystem);
			InputText projectsInput = (InputText) this.getInputByName("projects");
			if (projects != null && projectsInput != null) {
				projectsInput.setValue(projects);
			}
		} catch (RemoteSystemIntegrationException e) {
			return e.getMessage();
		}

		return null;
	}

	@Override
	public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled, boolean needSubmitId) throws IOException
	{
		// Every added button is printed before the default submit, so Test Connection, Load
		// Projects and Update Webhook appear only when the constructor added them.
		for (InputButton button : super.getSubmits()){
			button.printFormElement(container, out);
		}

		super.printFormDefaultSubmit(out, enabled, needSubmitId);
	}

	/**
	 * Sets status of webhook
	 * @param webhookStatus webhook status
	 */
	public void setWebhookStatus(String webhookStatus) {
		// This input exists only when the constructor added the webhook fields, that is, for PR
		// and PR_WORKITEM types other than GitHub Polling.
		getInputByName("webhookStatus").setValue(webhookStatus);
	}

	public void unHideAuthTokens(boolean isSaved, List<String> passwordsUpdated) {
		for (ValidateBeanProperty<RemoteSystemConfig> property : getConfigurationProperties(remoteSystem.getJsonConfigClass())) {
			if (property.isAuthToken()) {
				IFormInput inputButton = getInputByName(property.token);
				if (inputButton instanceof InputText) {
					InputText inputText = (InputText) inputButton;
					// The flag is true after a save or when the token was not changed. For
					// example, with isSaved false and "password" in passwordsUpdated, only that
					// input gets false.
					inputText.setAuthToken(isSaved || !passwordsUpdated.contains(property.beanProp.getName()));
				}
			}
		}
	}

}
