/*
 * Implements the client callback interface for server-side use, where no user can answer prompts.
 * Opening a review throws UnsupportedOperationException. Password and text prompts log and return
 * null, and certificate chains are always refused. File selection hands back the initial set
 * unchanged, and changelist editing returns null. The multi-line prompt returns its branch
 * argument, and options sit in a plain field set by setOptions.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.AuthorizationResponseInfo;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class ServerSideCollabClientInterface implements ICollabClientInterface {
    private final static Log log = LogFactory.getLog(ServerSideCollabClientInterface.class);

    /**
     * Stays null until setOptions is called, and getOptions returns whatever was last set.
     */
    private IGlobalOptions options;

    /**
     * The engine argument is ignored, and each call builds a new instance with no options.
     */
    public static ICollabClientInterface newInstance(final Engine engine) {
        return new ServerSideCollabClientInterface();
    }

    private ServerSideCollabClientInterface() {
    }

    @Override
    public void openReview(final Engine engine, final int reviewId) throws CollabClientException {
        throw new UnsupportedOperationException("openReview() called but doesn't work server-side");
    }

    @Override
    public void openReview(ReviewInfo reviewInfo) throws CollabClientException {
        throw new UnsupportedOperationException("openReview() called but doesn't work server-side");
    }

    @Override
    public String askUser(final String prompt, final String defaultValue) throws CollabClientAskIOException {
        log.debug("askUser() not implemented on server");
        // Callers get null instead of an answer, so they must handle a missing value.
        return null;
    }

    @Override
    public String askUserPassword(final String prompt) throws CollabClientAskIOException {
        log.debug("askUserPassword() not implemented on server");
        return null;
    }

    @Override
    public void handleAuthorizationResponse(final AuthorizationResponseInfo authorizationResponseInfo) {
        log.debug("handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo) not implemented on server");
    }

    @Override
    public Set<IScmLocalCheckout> selectFiles(final IScmClientConfiguration clientConfig, final Set<IScmLocalCheckout> initialFiles, final IProgressMonitor monitor) throws CollabClientException {
        log.debug("selectFiles() not implemented on server");
        // The monitor is marked done even though no work is done. It must not be null, or this
        // line throws.
        monitor.done();
        return initialFiles;
    }

    @Override
    public ScmChangeset editChangelist(final ScmMultiVersionChange changelist, final IProgressMonitor monitor) throws CollabClientException {
        log.debug("editChangeset() not implemented on server");
        monitor.done();
        return null;
    }

    @Override
    public boolean confirmCertificateChain(final X509Certificate[] chain, final String message) throws CertificateException {
        log.warn("confirmCertificateChain() always false on server");
        // Returning false rejects every certificate chain presented on the server.
        return false;
    }

    @Override
    public String askUserMultiLine(final String prompt, final String branch) throws CollabClientException {
        // The prompt is ignored, and the branch argument is returned as given.
        return branch;
    }

    @Override
    public IGlobalOptions getOptions() {
        return options;
    }

    @Override
    public void setOptions(final IGlobalOptions options) {
        this.options = options;
    }
}
