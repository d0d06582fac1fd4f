/*
 * Builds the easy-add form for a Bitbucket server reached through the host field, authenticating
 * with an administrator username and password. The constructor also creates a permission
 * multi-select and fills the auto-merge and auto-close choices from the Bitbucket enums.
 * loadRepositories sends the username, password and host to BitbucketServerEasyAddHelper. When
 * repositories come back, it lists each one by URI and full name in the inherited selector,
 * renames the submit button and returns true.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms.easyadd;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerUserPermission;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service.BitbucketServerEasyAddHelper;
import com.welvitro.html.form.InputMultiSelect;

import java.io.IOException;
import java.util.List;

public class EasyAddBitbucketServerForm extends EasyAddRemoteSystemForm {
    InputMultiSelect<BitbucketServerUserPermission> inputPermission;

    public EasyAddBitbucketServerForm(Engine engine, RemoteSystemToken remoteSystemToken, User currentUser) {
        super(engine, remoteSystemToken, currentUser);

        // Username is registered and moved to the top, ahead of the inherited inputs.
        inputUser.setName("user");
        inputUser.setTitle("Admin username");
        inputUser.setEncodedHelpDoc("The name of Bitbucket administrator account.");
        addInput(inputUser);
        setInputPosition(inputUser,1);

        // The inherited token field is reused for the admin password: it gets a new name, is
        // marked as a password, and both hidden-character indexes are set to -1.
        inputToken.setName("api-token");
        inputToken.setPassword(true);
        inputToken.setFirstHiddenCharIndex(-1);
        inputToken.setLastHiddenCharIndex(-1);
        inputToken.setTitle("Admin password");
        inputToken.setEncodedHelpDoc("The password of Bitbucket administrator.");

        // Host holds the server URI and is required here, since the helper call has no default
        // host.
        inputHost.setTitle("Host name");
        inputHost.setEncodedHelpDoc("Bitbucket Server URI");

        inputPermission=new InputMultiSelect<>();
        inputPermission.setName("permission");
        inputPermission.setTitle("User permission");
        inputPermission.setEncodedHelpDoc("Bitbucket repository list can include:</br>" +
                " - Read: Repositories to which the user has read access. (Default)</br>" +
                " - Write: Repositories to which the user has write access.</br>" +
                " - Admin: Repositories to which the user has administrator  access.</br>");
        inputPermission.addItems(BitbucketServerUserPermission.values());


        inputAutoMerge.setEncodedHelpDoc("Action on pull request when review is completed");
        inputAutoMerge.addItems(BitbucketServerAutoMerge.values());
        inputAutoClose.setEncodedHelpDoc("Action on pull request when review is canceled / deleted / rejected");
        inputAutoClose.addItems(BitbucketAutoClose.values());
    }

    @Override
    public boolean loadRepositories() throws IOException {
        // The host value goes to the helper exactly as typed; no default, scheme stripping or
        // trailing-slash handling happens in this class.
        List<BitbucketRepository> repos = new BitbucketServerEasyAddHelper()
                .getRepositories(inputUser.getValue(), inputToken.getValue(),
                        inputHost.getValue(), null);
        // With no repositories the method returns false and leaves the selector's visibility and
        // the submit title as they were.
        if (!repos.isEmpty()) {
            selectRepos.setVisible(true);
            for (final BitbucketRepository repo : repos) {
                selectRepos.addItem(new SelectRepo(repo.getRepoUri(), repo.getFullName()));
            }
            setSubmitTitle("Create for selected");
            return true;
        }
        return false;
    }
}
