/*
 * Adjusts the ClearCase client configuration form. A template form loses the view directory and
 * snapshot update inputs entirely. Any other form keeps them and requires the view directory path
 * to name a directory rather than a file.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputServerPath;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;

final class ServerSideClearcase extends AbstractServerSideScmBackEnd {
    @Override
    public ClearCaseSystem getScmSystem() {
        return ClearCaseSystem.INSTANCE;
    }

    @Override
    public void enhanceClientConfigurationFields(final ServerSideScmImplementation.ClientConfigurationForm form) {
        // Both inputs are fetched before the branch because the template case removes them and the
        // other case configures one of them.
        final InputServerPath viewDirectoryInput = (InputServerPath) form.getInputByName("clearcase-view-directory");
        final InputBoolean updateSnapshot = (InputBoolean) form.getInputByName("clearcase-update-snapshot");

        if (form.isTemplate()) {
            form.removeInput(viewDirectoryInput);
            form.removeInput(updateSnapshot);
        } else {
            viewDirectoryInput.setRequireDirectory(true);
            viewDirectoryInput.setRequireFile(false);
        }
    }
}
