/*
 * Builds a Bitbucket easy-add form that has no host input, using a username and app password, an
 * optional team name and a multi-select of user roles. The constructor also sets the Bitbucket
 * auto-merge and auto-close choices. loadRepositories turns the selected roles into lowercase
 * names and passes them, with the credentials and team, to BitbucketSaasEasyAddHelper. It then
 * fills the inherited repository selector with each returned repository's URI and full name. Only
 * when something was found does it show the selector, rename the submit button and return true.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms.easyadd;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasUserRole;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service.BitbucketSaasEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.html.form.InputMultiSelect;
import com.welvitro.html.form.InputText;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class EasyAddBitbucketSaasForm extends EasyAddRemoteSystemForm {
    /**
     * Optional team name, handed to the helper as typed; an empty value reaches it unchanged.
     */
    InputText inputTeam;
    /**
     * Roles that widen or narrow the repository list the helper returns. The help text lists the
     * four kinds with Owner as the default.
     */
    InputMultiSelect<BitbucketSaasUserRole> inputRole;

    public EasyAddBitbucketSaasForm(Engine engine, RemoteSystemToken remoteSystemToken, User currentUser) {
        super(engine, remoteSystemToken, currentUser);

        inputUser.setName("user");
        inputUser.setTitle("Username");
        inputUser.setEncodedHelpDoc("User account to use for authentication.");
        addInput(inputUser);
        setInputPosition(inputUser,1);

        inputToken.setTitle("App password");
        inputToken.setEncodedHelpDoc("Your app password to access Bitbucket resources.");

        inputTeam=new InputText();
        inputTeam.setName("team");
        inputTeam.setTitle("Team name");
        inputTeam.setEncodedHelpDoc("The name of your Bitbucket team account. Required for team selection.");
        addInput(inputTeam);
        setInputPosition(inputTeam,3);

        inputRole=new InputMultiSelect<BitbucketSaasUserRole>();
        inputRole.setName("role");
        inputRole.setTitle("User role");
        inputRole.setEncodedHelpDoc("Bitbucket user`s (team`s) repository list can include:</br>" +
                " - Owner: Repositories owned by the current user. (Default)</br>" +
                " - Admin: Repositories to which the user has administrator access.</br>" +
                " - Member: Repositories to which the user has read access.</br>" +
                " - Contributor: Repositories to which the user has write access.</br>");
        inputRole.addItems(BitbucketSaasUserRole.values());
        addInput(inputRole);
        setInputPosition(inputRole,4);

        inputAutoMerge.setEncodedHelpDoc("Action on pull request when review is completed.");
        inputAutoMerge.addItems(BitbucketSaasAutoMerge.values());
        inputAutoClose.setEncodedHelpDoc("Action on pull request when review is canceled / deleted / rejected.");
        inputAutoClose.addItems(BitbucketAutoClose.values());

        // The host field is taken out, matching the helper call in loadRepositories, which takes
        // no host.
        removeInput(inputHost);
    }

    @Override
    public boolean loadRepositories() throws IOException {
        // Each selected role is sent as its lowercase constant name, so a constant named OWNER
        // would go out as owner. With nothing selected, an empty list is passed.
        Iterable<String> roles = inputRole.getSelectedItems().stream()
                .map(input -> input.name().toLowerCase()).collect(Collectors.toList());

        List<? extends RemoteSystemRepository> repos = new BitbucketSaasEasyAddHelper()
                .getRepositories(inputUser.getValue(), inputToken.getValue(), inputTeam.getValue(), roles);
        // An empty result leaves the selector and submit title untouched and returns false.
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
