/*
 * Subversion back end that tailors the generic client configuration form: it requires a repository
 * URL, removes that field from template forms, and adds a certificate-acceptance button to other
 * forms.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputText;
import com.welvitro.scm.impl.subversion.SubversionSystem;

final class ServerSideSubversion extends AbstractServerSideScmBackEnd {

    private static final String FIELD_REPO = "svn-repo-url";

    @Override
    public SubversionSystem getScmSystem() {
        return SubversionSystem.INSTANCE;
    }

    @Override
    public void enhanceClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form) {
        // Assumes the form already holds an InputText with this name; if not, the cast or the next
        // line fails.
        InputText repo = (InputText) form.getInputByName(FIELD_REPO);
        repo.setMinLength(1);

        if (form.isTemplate()) {
            form.removeInput(repo);
        }

        if (!form.isTemplate()) {
            InputButton acceptCert = new InputButton();
            acceptCert.setTitle("Accept Certificate");
            acceptCert.setEncodedSubtext("Accept an untrusted Subversion server certificate");
            // The script reads editConfigId from the enclosing HTML form.
            acceptCert.setOnClick("Ext.Ajax.request( {url:'ajax', method:'POST', params:{page:'AcceptSvnServerCert',scmConfigId:this.form.editConfigId.value} } );");
            form.addInput(acceptCert);
        }

    }
}
