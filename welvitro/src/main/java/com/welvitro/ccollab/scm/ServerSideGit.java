/*
 * Adjusts the Git client configuration form. Template forms lose the repository input. On any
 * other form, the repository path must name a directory, not a file.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.html.form.InputServerPath;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;

final class ServerSideGit extends AbstractServerSideScmBackEnd {
    @Override
    public void enhanceClientConfigurationFields(final ServerSideScmImplementation.ClientConfigurationForm form) {
        final InputServerPath repoInput = (InputServerPath) form.getInputByName("git-repository");
        if (form.isTemplate())
            form.removeInput(repoInput);
        else {
            repoInput.setRequireDirectory(true);
            repoInput.setRequireFile(false);
        }
    }

    @Override
    public IScmSystem getScmSystem() {
        return GitSystem.INSTANCE;
    }
}
