/*
 * Builds the GitLab easy-add form with a private token, an optional group, an optional host, a
 * webhook secret and a group-sync switch. It also sets GitLab merge-request auto-merge and
 * auto-close choices. loadRepositories asks GitLabEasyAddHelper for the repositories of the group
 * using the token and host. It lists each by URI and full name in the inherited selector and
 * returns whether any came back. Unlike the GitHub and Bitbucket forms shown, it has no scope,
 * role or permission filter.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms.easyadd;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitlabAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitlabAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.service.GitLabEasyAddHelper;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputText;

import java.io.IOException;
import java.util.List;

public class EasyAddGitlabForm extends EasyAddRemoteSystemForm {
    /**
     * Group name passed first to the helper; an empty value is forwarded as is.
     */
    InputText inputGroup;
    /**
     * Collected here with default false at position 11; it plays no part in loadRepositories.
     */
    InputBoolean inputSyncGroup;

    public EasyAddGitlabForm(Engine engine, RemoteSystemToken remoteSystemToken, User currentUser) {
        super(engine, remoteSystemToken, currentUser);

        inputToken.setTitle("Private token");
        inputToken.setEncodedHelpDoc("Your private token to access GitLab resources");

        inputGroup=new InputText();
        inputGroup.setName("group");
        inputGroup.setTitle("Group");
        inputGroup.setEncodedHelpDoc("The name of your GitLab group account. Required for group selection.");
        addInput(inputGroup);
        setInputPosition(inputGroup,2);

        inputHost.setTitle("GitLab host name (If applicable)");
        inputHost.setEncodedHelpDoc("The host name of your GitLab Enterprise or GitLab Community server.");

        // The inherited secret field is created, registered and placed at position 4, after the
        // group at 2.
        inputSecret=new InputText();
        inputSecret.setName("secret");
        inputSecret.setTitle("Webhooks secret token");
        inputSecret.setEncodedHelpDoc("Secret token to verify webhooks events. If provided, must be at least 8 characters long");
        addInput(inputSecret);
        setInputPosition(inputSecret,4);


        inputAutoMerge.setEncodedHelpDoc("Action on merge request when review is completed");
        inputAutoMerge.addItems(GitlabAutoMerge.values());
        inputAutoClose.setEncodedHelpDoc("Action on merge request when review is canceled / deleted / rejected");
        inputAutoClose.addItems(GitlabAutoClose.values());

        inputSyncGroup=new InputBoolean("False", "True");
        inputSyncGroup.setTitle("Sync groups");
        inputSyncGroup.setName("sync-groups");
        inputSyncGroup.setEncodedHelpDoc("Pull groups from GitLab. Tie Collaborator security to them by setting " +
                "review access restrictions in System -> Access Restrictions");
        inputSyncGroup.setDefaultValue(false);
        addInput(inputSyncGroup);
        setInputPosition(inputSyncGroup,11);
    }

    @Override
    public boolean loadRepositories() throws IOException {
        // Host is forwarded as typed, so an empty field reaches the helper unchanged.
        List<? extends RemoteSystemRepository> repos = new GitLabEasyAddHelper()
                .getRepositories(inputGroup.getValue(),
                        inputToken.getValue(),
                        inputHost.getValue());

        // With no repositories the selector stays as it was and false is returned.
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
