/*
 * Offers a drop-down of the remote-system kinds passed in and, once a valid choice is submitted,
 * creates an empty configuration of that kind owned by the current user. The constructor filters
 * the list, and validate() rejects a submission with no selected item. createRemoteSystem() must
 * run only after validation has passed.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms;

import com.welvitro.ccollab.controllers.remotesystems.RemoteSystemDropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputSelect;

import java.util.EnumSet;

public class RemoteSystemCreateForm extends Form
{
	private Engine engine;
	private InputSelect<RemoteSystemDropDownItem> inputRemoteSystem;
	User currentUser;

	public RemoteSystemCreateForm(Engine engine, EnumSet<RemoteSystemToken> remoteSystems, User currentUser) {
		super("newConfiguration");
		setHasRevert(false);
		setSubmitTitle("Create");
		this.engine = engine;
		this.currentUser = currentUser;

		inputRemoteSystem = new InputSelect<RemoteSystemDropDownItem>();
		inputRemoteSystem.setName("remoteSystem");
		inputRemoteSystem.setTitle("Remote System");
		for (RemoteSystemToken rsToken : remoteSystems) {
			// Jira legacy is left out once any configuration of that kind exists, and the help
			// text tells the user why it is missing.
			if (rsToken == RemoteSystemToken.JIRA_LEGACY && engine.remoteSystemsFind(1, RemoteSystemToken.JIRA_LEGACY.name()).size() > 0) {
				inputRemoteSystem.setEncodedHelpDoc("Remote system JIRA_LEGACY is missing as you already have created configuration for it.");
				continue;
			} else if (rsToken == RemoteSystemToken.GITHUB_POLLING) {
				// GitHub Polling is not offered for new configurations
				continue;
			}
			inputRemoteSystem.addItem(new RemoteSystemDropDownItem(rsToken));
		}
		addInput(inputRemoteSystem);
	}

	@Override
	public void validate(FormContainer container) {
		super.validate(container);

		// Rejecting a null selection here matters because createRemoteSystem dereferences the
		// selected item without a check.
		if (inputRemoteSystem.getValueItem() == null) {
			registerValidationError(container, inputRemoteSystem, "That is not a valid remote system token. Please select one from the drop-down list.");
		}
	}

	public RemoteSystem createRemoteSystem() {
		RemoteSystemToken token = inputRemoteSystem.getValueItem().getRemoteSystemToken();
		// The new configuration takes the token's title as its initial title.
		return RemoteSystemLifecycleManager.createEmpty(currentUser, token, token.getTitle(), engine);
	}

}
