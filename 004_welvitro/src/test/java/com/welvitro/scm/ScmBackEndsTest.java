package com.welvitro.scm;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.datamodel.remotesystem.rtc.RtcService;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/** The rules of the back ends whose servers this machine has no client for (p4, lscm). */
class ScmBackEndsTest {

    /** A protects script answers for user, host and path; reading needs at least "read". */
    @Test
    void perforceProtectsScriptDecidesAccess() throws Exception {
        Path script = Files.createTempFile("protects", ".sh");
        Files.write(script, ("#!/bin/sh\n[ \"$1\" = ann ] && [ \"$2\" = 127.0.0.1 ] || { echo none; exit 0; }\n"
                + "case \"$3\" in //depot/open/*) echo write;; *) echo list;; esac\n").getBytes());
        assertTrue(script.toFile().setExecutable(true));
        ScmOptions options = new ScmOptions();
        options.setP4ProtectsScript(script.toString());
        InetAddress local = InetAddress.getByName("127.0.0.1");
        IProgressMonitor monitor = new NullProgressMonitor();

        PerforceSystem.INSTANCE.checkAccessPermission(options, NullAskUser.INSTANCE, "//depot/open/a.c", "ann", local, monitor);
        ScmAccessControlException denied = assertThrows(ScmAccessControlException.class,
                () -> PerforceSystem.INSTANCE.checkAccessPermission(options, NullAskUser.INSTANCE, "//depot/secret/b.c", "ann", local, monitor));
        assertTrue(denied.getMessage().contains("access level: list"), denied.getMessage());
        assertThrows(ScmAccessControlException.class,
                () -> PerforceSystem.INSTANCE.checkAccessPermission(options, NullAskUser.INSTANCE, "//depot/open/a.c", "bob", local, monitor));
        // without a script the server is asked, which needs its address
        assertThrows(ScmConfigurationException.class,
                () -> PerforceSystem.INSTANCE.checkAccessPermission(new ScmOptions(), NullAskUser.INSTANCE, "//depot/open/a.c", "ann", local, monitor));
    }

    /** RTC configurations connect through the factory their options name; the log-in test runs the command line. */
    @Test
    void rtcConnectsThroughTheNamedFactory() throws Exception {
        ScmOptions options = new ScmOptions();
        options.setRtcImpl("test factory");
        assertThrows(ScmConfigurationException.class,
                () -> ScmUtils.requireScm(RtcSystem.INSTANCE, options, NullAskUser.INSTANCE, new NullProgressMonitor()));

        Path repository = Files.createTempDirectory("repo");
        assertTrue(new ProcessBuilder("git", "init", "-q", repository.toString()).start().waitFor() == 0);
        IScmClientConfiguration git = ScmUtils.requireScm(ScmUtils.getScmSystemFromToken("git"), new Options(repository.toString()),
                NullAskUser.INSTANCE, new NullProgressMonitor());
        RtcSystem.INSTANCE.register(new RtcSystem.IConfigFactory() {
            @Override
            public String name() {
                return "test factory";
            }

            @Override
            public IScmClientConfiguration getClientConfiguration(IScmOptions scmOptions, IProgressMonitor monitor) {
                return git;
            }

            @Override
            public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions scmOptions, IProgressMonitor monitor) {
                return git;
            }
        });
        assertSame(git, ScmUtils.requireScm(RtcSystem.INSTANCE, options, NullAskUser.INSTANCE, new NullProgressMonitor()));

        assertThrows(ScmCommunicationException.class, () -> RtcService.INSTANCE.testConnection(options), "no repository");
        options.setRtcRepositoryUri("https://rtc.invalid/ccm");
        options.setRtcExe("false");
        assertThrows(ScmCommunicationException.class, () -> RtcService.INSTANCE.testConnection(options), "log-in refused");
    }
}
