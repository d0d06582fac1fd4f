/*
 * Moves every GitHub Polling configuration found by the engine onto a newly created GitHub
 * configuration, then deletes the polling one. For each old system, transfer() first creates the
 * new system. The user mappings then take the new system's server, and the review template and
 * review relations take its id. Only after all three kinds of records are repointed and saved is
 * the old system removed. The form itself is a single submit button titled Transfer, with no
 * revert.
 */
package com.welvitro.ccollab.controllers.remotesystems.forms;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewTemplateRelation;
import com.welvitro.ccollab.datamodel.RemoteUserMapping;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.html.form.Form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GitHubPollingTransferForm extends Form {

    private static final Log log = LogFactory.getLog(GitHubPollingTransferForm.class);

    private Engine engine;

    public GitHubPollingTransferForm(Engine engine) {
        super("transferPollingConfiguration");
        setHasRevert(false);
        setSubmitTitle("Transfer");
        this.engine = engine;
    }

    /**
     * Returns the failure messages; an empty list means every found system was transferred. A
     * failing create stops the whole loop at once, so systems handled earlier stay transferred and
     * later ones stay untouched.
     */
    public List<String> transfer() {
        List<RemoteSystem> remoteSystems = engine.remoteSystemsFind(1000, RemoteSystemToken.GITHUB_POLLING.toString());
        List<String> errors = new ArrayList<>();
        for (RemoteSystem remoteSystemToDelete : remoteSystems) {
            RemoteSystem newRemoteSystem = null;
            try {
                // The new title appends a suffix to the old one, e.g. "Main" becomes "Main
                // (transferred from GitHub Polling)", and the old configuration text is reused
                // unchanged.
                newRemoteSystem = RemoteSystemLifecycleManager.saveOrUpdate(
                    null, RemoteSystemToken.GITHUB, remoteSystemToDelete.getTitle() + " (transferred from GitHub Polling)", remoteSystemToDelete.getConfig(), engine, null, true
                );
            } catch (IOException e) {
                errors.add(e.getMessage());
                return errors;
            }

            // The new system must exist before this point, since its server and id are copied into
            // the records below.
            List<RemoteUserMapping> mappings = engine.getRemoteUserMappings(remoteSystemToDelete);
            for (RemoteUserMapping mapping : mappings) {
                String remoteSystemServer = newRemoteSystem.getServer();
                mapping.setRemoteSystemServer(remoteSystemServer);
                mapping.save();
            }

            List<RemoteSystemReviewTemplateRelation> reviewTemplateRelations = engine.getRemoteSystemReviewTemplateRelations(1000, null, remoteSystemToDelete.getId(), false);
            for (RemoteSystemReviewTemplateRelation reviewTemplateRelation : reviewTemplateRelations) {
                reviewTemplateRelation.setRemoteSystemId(newRemoteSystem.getId());
                reviewTemplateRelation.save();
            }

            List<RemoteSystemReviewRelation> remoteSystemReviewRelations = engine.remoteSystemReviewRelationFind(
                1000, null, null, remoteSystemToDelete.getId(), null, null, null
            );
            for (RemoteSystemReviewRelation remoteSystemReviewRelation : remoteSystemReviewRelations) {
                remoteSystemReviewRelation.setRemoteSystemId(newRemoteSystem.getId());
                remoteSystemReviewRelation.save();
            }

            // Deletion comes last, after the found mappings and relations have been repointed to
            // the new system and saved.
            RemoteSystemLifecycleManager.deleteRemoteSystem(null, remoteSystemToDelete);
        }

        return errors;
    }
}
