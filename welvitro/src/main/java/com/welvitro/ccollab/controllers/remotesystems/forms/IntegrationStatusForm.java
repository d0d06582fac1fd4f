/*
 * Builds the admin form of yes/no switches that turn each remote-system integration on or off,
 * with one InputBoolean per integration, each preset from the matching flag in SystemGlobals. The
 * constructor gives every switch except Jira legacy a title and help text made from the token's
 * title by composeTitle and composeDoc. After submission the is...Enabled getters read the chosen
 * values back and turn a missing value into false. Storing the values is left to the caller.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;

public class IntegrationStatusForm extends Form {
	
	/**
	 * One switch per integration; the constructor creates and adds all seven, so the getters never
	 * see a null field.
	 */
	private InputBoolean enableJiraLegacy;
	private InputBoolean enableJira;
	private InputBoolean enableTfs;
	private InputBoolean enableGitHub;
	private InputBoolean enableGitLab;
	private InputBoolean enableBitbucket;
	private InputBoolean enableAzureGit;

	public IntegrationStatusForm(Engine engine) {
		super("integrationStatus");
		
		setHasRevert(false);
		setSubmitTitle("Save");
		// The current global flags become the switches' default values.
		SystemGlobals systemGlobals = engine.getSystemGlobals();
		
		this.enableJira = new InputBoolean("No", "Yes");
		this.enableJira.setName("enable-jira");
		this.enableJira.setTitle(composeTitle(RemoteSystemToken.JIRA));
		this.enableJira.setEncodedHelpDoc(composeDoc(RemoteSystemToken.JIRA));
		this.enableJira.setDefaultValue(systemGlobals.getEnableJiraIntegration());
		this.addInput(enableJira);
		
		this.enableTfs = new InputBoolean("No", "Yes");
		this.enableTfs.setName("enable-tfs");
		this.enableTfs.setTitle(composeTitle(RemoteSystemToken.TFS));
		this.enableTfs.setEncodedHelpDoc(composeDoc(RemoteSystemToken.TFS));
		this.enableTfs.setDefaultValue(systemGlobals.getEnableTfsIntegration());
		this.addInput(enableTfs);
		
		this.enableGitHub = new InputBoolean("No", "Yes");
		this.enableGitHub.setName("enable-github");
		this.enableGitHub.setTitle(composeTitle(RemoteSystemToken.GITHUB));
		this.enableGitHub.setEncodedHelpDoc(composeDoc(RemoteSystemToken.GITHUB));
		this.enableGitHub.setDefaultValue(systemGlobals.getEnableGitHubIntegration());
		this.addInput(enableGitHub);

		this.enableGitLab = new InputBoolean("No", "Yes");
		this.enableGitLab.setName("enable-gitlab");
		this.enableGitLab.setTitle(composeTitle(RemoteSystemToken.GITLAB));
		this.enableGitLab.setEncodedHelpDoc(composeDoc(RemoteSystemToken.GITLAB));
		this.enableGitLab.setDefaultValue(systemGlobals.getEnableGitLabIntegration());
		this.addInput(enableGitLab);

		this.enableBitbucket = new InputBoolean("No", "Yes");
		this.enableBitbucket.setName("enable-bitbucket");
		this.enableBitbucket.setTitle(composeTitle(RemoteSystemToken.BITBUCKET));
		this.enableBitbucket.setEncodedHelpDoc(composeDoc(RemoteSystemToken.BITBUCKET));
		this.enableBitbucket.setDefaultValue(systemGlobals.getEnableBitbucketIntegration());
		this.addInput(enableBitbucket);

		this.enableAzureGit = new InputBoolean("No", "Yes");
		// This switch's input name is "enable-tfs-pr", not one based on Azure, so anything that
		// looks it up by name must use that string.
		this.enableAzureGit.setName("enable-tfs-pr");
		this.enableAzureGit.setTitle(composeTitle(RemoteSystemToken.AZURE_GIT));
		this.enableAzureGit.setEncodedHelpDoc(composeDoc(RemoteSystemToken.AZURE_GIT));
		this.enableAzureGit.setDefaultValue(systemGlobals.getEnableAzureGitIntegration());
		this.addInput(enableAzureGit);
		
		// The Jira legacy switch is added last and, unlike the others, has its own help text,
		// which also mentions creating JIRA tickets from a review.
		this.enableJiraLegacy = new InputBoolean("No", "Yes");
		this.enableJiraLegacy.setName("enable-jira-legacy");
		this.enableJiraLegacy.setTitle(composeTitle(RemoteSystemToken.JIRA_LEGACY));
		this.enableJiraLegacy.setEncodedHelpDoc("Whether to enable " + RemoteSystemToken.JIRA_LEGACY.getTitle() + " integration "
				+ "with Collaborator to have ability to create JIRA tickets from review.");
		this.enableJiraLegacy.setDefaultValue(systemGlobals.getEnableJiraLegacyIntegration());
		this.addInput(enableJiraLegacy);
	}
	
	/**
	 * For example, a token titled "GitLab" gives "Enable GitLab Integration with Collaborator".
	 */
	private String composeTitle(RemoteSystemToken token) {
		return "Enable " + token.getTitle() + " Integration with Collaborator";
	}
	
	/**
	 * The same token gives "Whether to enable GitLab integration with Collaborator" as help text.
	 */
	private String composeDoc(RemoteSystemToken token) {
		return "Whether to enable " + token.getTitle() + " integration with Collaborator";
	}

	public boolean isJiraEnabled() {
		// getValueBoolean returns a Boolean that can be null, and unboxing null would throw
		// NullPointerException, so the check maps it to false. The other getters follow the same
		// rule.
		return enableJira.getValueBoolean() != null ? enableJira.getValueBoolean() : false;
	}
	
	public boolean isJiraLegacyEnabled() {
		return enableJiraLegacy.getValueBoolean() != null ? enableJiraLegacy.getValueBoolean() : false;
	}
	
	public boolean isTfsEnabled() {
		return enableTfs.getValueBoolean() != null ? enableTfs.getValueBoolean() : false;
	}

	public boolean isGitHubEnabled() {
		return enableGitHub.getValueBoolean() != null ? enableGitHub.getValueBoolean() : false;
	}

	public boolean isGitlabEnabled() {
		return enableGitLab.getValueBoolean() != null ? enableGitLab.getValueBoolean() : false;
	}

	public boolean isBitbucketEnabled() {
		return enableBitbucket.getValueBoolean() != null ? enableBitbucket.getValueBoolean() : false;
	}

	public boolean isAzureGitEnabled() {
		return enableAzureGit.getValueBoolean() != null ? enableAzureGit.getValueBoolean() : false;
	}

}
