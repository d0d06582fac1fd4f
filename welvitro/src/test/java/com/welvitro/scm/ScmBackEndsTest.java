/*
 * Tests the Perforce and RTC back ends without real servers. Shell scripts answer in place of the
 * p4 client and its protects check, and a registered factory answers for RTC. The p4 helper writes
 * an executable script that switches on the full argument string and appends a fallback that
 * answers any files query. It then hands the script's path to ScmUtils.requireScm along with a
 * fixed port. Each test asserts what the back end reads from that script's output.
 */
package com.welvitro.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import java.util.Arrays;
import java.util.List;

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
        // The back end cannot run the script without the execute bit, so the test stops here if
        // setting it fails.
        assertTrue(script.toFile().setExecutable(true));
        ScmOptions options = new ScmOptions();
        options.setP4ProtectsScript(script.toString());
        InetAddress local = InetAddress.getByName("127.0.0.1");
        IProgressMonitor monitor = new NullProgressMonitor();

        // This is the allowed case: ann at //depot/open/a.c gets write, so no exception is thrown.
        PerforceSystem.INSTANCE.checkAccessPermission(options, NullAskUser.INSTANCE, "//depot/open/a.c", "ann", local, monitor);
        // The secret path yields list, which is below read, and the exception message names the
        // level the script returned.
        ScmAccessControlException denied = assertThrows(ScmAccessControlException.class,
                () -> PerforceSystem.INSTANCE.checkAccessPermission(options, NullAskUser.INSTANCE, "//depot/secret/b.c", "ann", local, monitor));
        assertTrue(denied.getMessage().contains("access level: list"), denied.getMessage());
        // The user bob fails the script's first test, so the script prints none.
        assertThrows(ScmAccessControlException.class,
                () -> PerforceSystem.INSTANCE.checkAccessPermission(options, NullAskUser.INSTANCE, "//depot/open/a.c", "bob", local, monitor));
        // without a script the server is asked, which needs its address
        assertThrows(ScmConfigurationException.class,
                () -> PerforceSystem.INSTANCE.checkAccessPermission(new ScmOptions(), NullAskUser.INSTANCE, "//depot/open/a.c", "ann", local, monitor));
    }

    /** "p4 -ztag" ends a record with a blank line; so may a change's description, which holds blank lines too. */
    @Test
    void perforceDescribeReadsTheFilesAfterADescriptionEndingInABlankLine() throws Exception {
        IProgressMonitor monitor = new NullProgressMonitor();
        // The description is "Fix it", a blank line and "with care", followed by two more blank
        // lines before status. The blank line inside the description and the ones after it must
        // not end the record, or depotFile0 would be lost.
        IScmChangelist change = p4("*describe*) printf '... change 7\\n... user ann\\n... time 1700000000\\n... desc Fix it\\n\\nwith care\\n\\n\\n"
                + "... status submitted\\n... depotFile0 //depot/a.txt\\n... action0 edit\\n... rev0 2\\n\\n' ;;").getChangelist("7", monitor);
        // rev0 2 becomes version name #2, and its previous version is #1, one lower, which the
        // script's files fallback answers.
        assertEquals("#2", change.getVersions(monitor).get(0).getScmVersionName());
        assertEquals("#1", change.getVersions(monitor).get(0).getPreviousVersion(monitor).getScmVersionName());
        // The trailing blank lines are dropped and the inner one is kept, giving three log lines.
        assertEquals(Arrays.asList("Fix it", "", "with care"), change.getChangelistLog());
    }

    /** A pending change's files are the ones shelved in it, added ones too, read as shelved ("@=N"). */
    @Test
    void perforcePendingChangeReadsItsShelvedFiles() throws Exception {
        IProgressMonitor monitor = new NullProgressMonitor();
        // This is the record head shared by both describe answers; status pending is what leads
        // the back end to read the shelved list from describe -S.
        String change = "... change 12\\n... user ann\\n... time 1700000000\\n... desc Try\\n\\n... status pending\\n";
        // Plain describe -s lists no files, while describe -s -S adds the shelved ones, where
        // b.txt is an add with rev none. The print case loops to the last argument and echoes it,
        // so the content shows exactly which file spec was requested.
        List<IScmVersion> versions = p4("*'describe -s 12') printf '" + change + "\\n' ;;\n*'describe -s -S 12') printf '" + change
                + "... shelved \\n... depotFile0 //depot/a.txt\\n... action0 edit\\n... rev0 2\\n... depotFile1 //depot/b.txt\\n... action1 add\\n"
                + "... rev1 none\\n\\n' ;;\n*print*) for spec; do :; done; printf 'shelved %s' \"$spec\" ;;").getChangelist("12", monitor).getVersions(monitor);
        assertEquals(2, versions.size());
        // Shelved content is read at @=12, the pending change's number, rather than at a revision.
        assertEquals("shelved //depot/a.txt@=12", new String(versions.get(0).getContent(monitor)));
        assertEquals("shelved //depot/b.txt@=12", new String(versions.get(1).getContent(monitor)));
        // compared with the revision it was opened at; an added file has none
        assertEquals("#2", versions.get(0).getPreviousVersion(monitor).getScmVersionName());
        // With rev none there is no earlier revision, so the added file has no previous version.
        assertNull(versions.get(1).getPreviousVersion(monitor));
    }

    /** A Perforce server whose p4 is a script answering each command line ("$*") by the case patterns; it has each revision "files" asks for. */
    private static IScmClientConfiguration p4(String cases) throws Exception {
        // Each call writes a fresh temporary script, and the given cases come before the fallback,
        // so they win for the command lines they match.
        Path script = Files.createTempFile("p4", ".sh");
        // The files fallback loops to the last argument and splits it at '#' by shell parameter
        // expansion. For example, //depot/a.txt#1 yields depotFile //depot/a.txt and rev 1, so any
        // revision asked for exists.
        Files.write(script, ("#!/bin/sh\ncase \"$*\" in\n" + cases + "\n*files*) for spec; do :; done; printf '... depotFile %s\\n... rev %s\\n"
                + "... action edit\\n\\n' \"${spec%#*}\" \"${spec#*#}\" ;;\nesac\n").getBytes());
        assertTrue(script.toFile().setExecutable(true));
        ScmOptions options = new ScmOptions();
        options.setP4Exe(script.toString());
        // A port is set because the back end needs a server address; the script ignores it.
        options.setP4Port("localhost:1666");
        return ScmUtils.requireScm(PerforceSystem.INSTANCE, options, NullAskUser.INSTANCE, new NullProgressMonitor());
    }

    /** RTC configurations connect through the factory their options name; the log-in test runs the command line. */
    @Test
    void rtcConnectsThroughTheNamedFactory() throws Exception {
        ScmOptions options = new ScmOptions();
        // No factory named "test factory" is registered yet, so requireScm refuses the
        // configuration.
        options.setRtcImpl("test factory");
        assertThrows(ScmConfigurationException.class,
                () -> ScmUtils.requireScm(RtcSystem.INSTANCE, options, NullAskUser.INSTANCE, new NullProgressMonitor()));

        Path repository = Files.createTempDirectory("repo");
        // A real, empty git repository gives a configuration for the factory to return; this needs
        // git on the path.
        assertTrue(new ProcessBuilder("git", "init", "-q", repository.toString()).start().waitFor() == 0);
        IScmClientConfiguration git = ScmUtils.requireScm(ScmUtils.getScmSystemFromToken("git"), new Options(repository.toString()),
                NullAskUser.INSTANCE, new NullProgressMonitor());
        // Registering makes the name findable, and both getClientConfiguration overloads return
        // the git configuration, so the next requireScm must hand back that same object.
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

        // With no repository URI set, the connection test fails.
        assertThrows(ScmCommunicationException.class, () -> RtcService.INSTANCE.testConnection(options), "no repository");
        options.setRtcRepositoryUri("https://rtc.invalid/ccm");
        // The "false" command exits non-zero, and the log-in test must report that as a
        // communication failure.
        options.setRtcExe("false");
        assertThrows(ScmCommunicationException.class, () -> RtcService.INSTANCE.testConnection(options), "log-in refused");
    }
}
