/*
 * Builds the GitHub easy-add form, with its own GitHub auto-merge and auto-close choices. Its
 * inputs are a personal access token, an optional organization, an optional GitHub Enterprise
 * host, a webhook secret and a multi-select of user scopes. It also adds status-check and
 * reviewer-assignment switches. loadRepositories sends the organization, token, host and the
 * selected scope names to GitHubEasyAddHelper; no username goes into that call. Each returned
 * repository is added to the inherited selector by URI and full name, and the method returns
 * whether any were found.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms.easyadd;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.github.GithubAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.github.GithubAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubUserScope;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubEasyAddHelper;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputMultiSelect;
import com.welvitro.html.form.InputText;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class EasyAddGithubForm extends EasyAddRemoteSystemForm {
    /**
     * Passed first to the helper; an empty value is forwarded unchanged.
     */
    private InputText inputOrganization;
    /**
     * Scopes that decide which of the user's repositories the helper lists, with Owner as the
     * default named in the help text.
     */
    private InputMultiSelect<GitHubUserScope> inputUserScope;

    public EasyAddGithubForm(Engine engine, RemoteSystemToken remoteSystemToken, User currentUser) {
        super(engine, remoteSystemToken, currentUser);

        inputToken.setTitle("Personal access token");
        inputToken.setEncodedHelpDoc("Your personal token to access GitHub resources");

        inputOrganization=new InputText();
        inputOrganization.setName("organization");
        inputOrganization.setTitle("Organization");
        inputOrganization.setEncodedHelpDoc("The name of your GitHub organization account. Required for organization selection.");
        addInput(inputOrganization);
        setInputPosition(inputOrganization,2);

        // An empty host is forwarded unchanged to the helper.
        inputHost.setTitle("GitHub Enterprise host name (If applicable)");
        inputHost.setEncodedHelpDoc("The host name of your GitHub Enterprise server.");

        // The inherited secret field is created, registered and placed at position 4 here. This
        // class only collects the value.
        inputSecret=new InputText();
        inputSecret.setName("secret");
        inputSecret.setTitle("Webhooks secret token");
        inputSecret.setEncodedHelpDoc("Secret token to verify webhooks events. If provided, must be at least 8 characters long");
        addInput(inputSecret);
        setInputPosition(inputSecret,4);

        inputUserScope=new InputMultiSelect<>();
        inputUserScope.setName("userScope");
        inputUserScope.setTitle("Scopes for user");
        inputUserScope.setEncodedHelpDoc("GitHub user`s repository list can include:</br>" +
                    " - Owner: Repositories that are owned by the authenticated user. (Default)</br>" +
                    " - Collaborator: Repositories that the user has been added to as a collaborator.</br>" +
                    " - Organization member: Repositories that the user has access to through being a " +
                    "member of an organization. This includes every repository on every team that the user is on.</br>");
        inputUserScope.addItems(GitHubUserScope.values());
        addInput(inputUserScope);
        setInputPosition(inputUserScope,5);

        // Fresh False/True boolean defaulting to false, placed at 9 after the inherited branch
        // inputs.
        inputStatusCheckRequired = new InputBoolean("False", "True");
        inputStatusCheckRequired.setTitle("Status check required");
        inputStatusCheckRequired.setName("status-check");
        inputStatusCheckRequired.setEncodedHelpDoc("Enforce status checks for the main branch and all tracked branches");
        inputStatusCheckRequired.setDefaultValue(false);
        addInput(inputStatusCheckRequired);
        setInputPosition(inputStatusCheckRequired,9);

        // No position is set for this input here, unlike the other inputs added in this
        // constructor.
        inputAssignReviewers= new InputBoolean("False","True");
        inputAssignReviewers.setTitle("Auto assign reviewers");
        inputAssignReviewers.setName("assign-reviewers");
        inputAssignReviewers.setEncodedHelpDoc("Auto assign pull request reviewers when review is created");
        inputAssignReviewers.setDefaultValue(false);
        addInput(inputAssignReviewers);

        inputAutoMerge.setEncodedHelpDoc("Action on pull request when review is completed");
        inputAutoMerge.addItems(GithubAutoMerge.values());
        inputAutoClose.setEncodedHelpDoc("Action on pull request when review is canceled / deleted / rejected");
        inputAutoClose.addItems(GithubAutoClose.values());
    }

    @Override
    public boolean loadRepositories() throws IOException {
        // Scope constants are sent by their exact enum names, without lowercasing.
        Iterable<String> scopes = inputUserScope.getSelectedItems().stream()
                .map(Enum::name).collect(Collectors.toList());

        List<? extends RemoteSystemRepository> repos = new GitHubEasyAddHelper()
                .getRepositories(inputOrganization.getValue(),
                        inputToken.getValue(),
                        inputHost.getValue(), scopes);
        // An empty result leaves the selector and submit title as they were and returns false.
        if (!repos.isEmpty()) {
            selectRepos.setVisible(true);
            for (final RemoteSystemRepository repo : repos) {
                selectRepos.addItem(new SelectRepo(repo.getRepoUri(), repo.getFullName()));
            }
            setSubmitTitle("Create for selected");
            return true;
        }
        return false;
    }

}
