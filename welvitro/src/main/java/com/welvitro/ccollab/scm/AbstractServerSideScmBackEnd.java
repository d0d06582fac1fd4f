/*
 * Default hooks for server-side SCM back ends. Form and option enhancement do nothing and
 * validation returns null, so a subclass only has to supply getScmSystem.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.html.form.Form;

public abstract class AbstractServerSideScmBackEnd implements IServerSideScmBackEnd {
    @Override
    public void enhanceClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form) {
    }

    @Override
    public void enhanceScmOptions(ISettableScmOptions options) {
    }

    @Override
    public String validateClientConfigurationFields(Form form) {
        return null;
    }
}
