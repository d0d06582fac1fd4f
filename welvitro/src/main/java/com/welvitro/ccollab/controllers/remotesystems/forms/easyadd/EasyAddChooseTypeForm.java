/*
 * First step of the easy-add flow: a single drop-down lists every remote system type whose token
 * reports isUseWebhooks. The submit button reads Next and no revert button is shown. getType maps
 * the chosen drop-down entry back to its RemoteSystemToken.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms.easyadd;

import com.welvitro.ccollab.controllers.remotesystems.RemoteSystemDropDownItem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputSelect;

public class EasyAddChooseTypeForm extends Form {
    private InputSelect<RemoteSystemDropDownItem> inputRemoteSystemToken;

    public EasyAddChooseTypeForm() {
        super("tokenAddRepository");
        setHasRevert(false);
        setSubmitTitle("Next");

        inputRemoteSystemToken = new InputSelect<>();
        inputRemoteSystemToken.setName("remoteSystemToken");
        inputRemoteSystemToken.setTitle("Add repository for");

        // Tokens without webhook support are left out, so they can never be chosen here.
        for (RemoteSystemToken token : RemoteSystemToken.values()) {
            if(token.isUseWebhooks()) {
                inputRemoteSystemToken.addItem(new RemoteSystemDropDownItem(token));
            }
        }
        addInput(inputRemoteSystemToken);
    }

    public RemoteSystemToken getType() {
        return inputRemoteSystemToken.getValueItem().getRemoteSystemToken();
    }

}
