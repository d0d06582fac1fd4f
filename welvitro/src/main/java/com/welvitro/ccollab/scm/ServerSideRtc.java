/*
 * Server-side back end for RTC. When the SCM options name no RTC implementation yet, it registers
 * a factory with RtcSystem.INSTANCE and records the factory's name in the options. The factory
 * returns a client configuration built only from the SCM options. That configuration supports
 * getScmSystem and logStatus, which tests the RTC connection through RtcService. All its other
 * methods throw UnsupportedOperationException, because it has no local checkout to work with.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.ccollab.datamodel.remotesystem.rtc.RtcService;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ServerSideRtc extends AbstractServerSideScmBackEnd {

    /**
     * Each ServerSideRtc instance creates its own factory. As a non-static inner class, the
     * factory is tied to that instance.
     */
    private RtcSystem.IConfigFactory factory = new ClientConfigFactory();

    @Override
    public IScmSystem getScmSystem() {
        return RtcSystem.INSTANCE;
    }

    @Override
    public void enhanceScmOptions(ISettableScmOptions options) {
        // Any non-blank value already stored leaves the options untouched, and in that case the
        // factory is not registered by this call.
        if(StringUtils.isNotBlank(options.getRtcImpl()))
            return;
        
        // In the web app we need to register the factory of how to get a client 
        // config from the server options.
        RtcSystem.INSTANCE.register(factory);
        // The stored name is the factory's class name,
        // "com.welvitro.ccollab.scm.ServerSideRtc$ClientConfigFactory".
        options.setRtcImpl(factory.name());
    }

    private class ClientConfigFactory implements RtcSystem.IConfigFactory {
        @Override
        public String name() {
            return ClientConfigFactory.class.getName();
        }
        
        @Override
        public IScmClientConfiguration getClientConfiguration(IScmOptions options,
                IProgressMonitor monitor) throws ScmConfigurationException {
            // The monitor is ignored and nothing is contacted here. Connection problems surface
            // only when logStatus is called.
            return new ClientConfiguration(options);
        }

        @Override
        public IScmClientConfiguration getClientConfiguration(File checkout,
                IScmOptions options, IProgressMonitor monitor)
                        throws ScmConfigurationException {
            // The checkout directory is ignored, so this overload returns the same kind of
            // configuration as the one without a directory.
            return new ClientConfiguration(options);
        }
    }
    
    /**
     * Holds the SCM options it was built with. Apart from the SCM system, its one supported
     * operation is a connection test.
     */
    private static class ClientConfiguration implements IScmClientConfiguration {
        private final IScmOptions options;
        
        public ClientConfiguration(IScmOptions options) {
            this.options = options;
        }
        
        @Override
        public String getDisplayableConfiguration() {
            // No textual description exists for this configuration, so callers must not request
            // one.
            throw new UnsupportedOperationException();
        }

        @Override
        public IScmConnectionParameters getServerConfiguration(
                IScmLocalCheckout checkout, IScmVersion version,
                IScmChangelist atomicChange) throws ScmConfigurationException,
                ScmCommunicationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void logStatus(IProgressMonitor monitor)
                throws ScmCommunicationException {
            // The monitor is not used. Failures from the connection test propagate to the caller
            // as thrown exceptions.
            RtcService.INSTANCE.testConnection(options);
        }

        @Override
        public String getUserName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<IScmLocalCheckout> getModifiedFiles(File directory,
                IProgressMonitor monitor) throws ScmCommunicationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
                throws ScmCommunicationException {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
                throws ScmCommunicationException {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public IScmSystem getScmSystem() {
            // Matches the system the back end itself reports, so both sides agree on RTC.
            return RtcSystem.INSTANCE;
        }
    }
}
