/*
 * Contract each server-side SCM back end meets: name its SCM system, adjust the client
 * configuration form and the SCM options, and validate a submitted form, which by default returns
 * null.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.html.form.Form;
import com.welvitro.scm.IScmSystem;

@ThreadSafe
@Immutable
public interface IServerSideScmBackEnd {
    public IScmSystem getScmSystem();

    public void enhanceClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form);

    public void enhanceScmOptions(ISettableScmOptions options);

    public String validateClientConfigurationFields(Form form);
}
