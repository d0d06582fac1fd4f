/*
 * Runs the Subversion back end against real repositories made with svnadmin and svn, and one
 * served by svnserve on loopback, so those tools must be installed. The helpers run a command in a
 * folder and fail with its combined output on a non-zero exit. They also write UTF-8 files and
 * read a version's content as text. Each test builds its repository under the JUnit temporary
 * folder and reads it through ScmUtils.requireScm, with Options holding only the URL and account.
 */
package com.welvitro.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.beans.NullAskUser;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.impl.subversion.SubversionCommandLineClient;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubversionSystemTest {
    /**
     * JUnit gives each test a new empty folder, so every test can create its own "repo" there.
     */
    @TempDir
    Path dir;

    private void run(File in, String... command) throws Exception {
        // Stderr is merged into stdout and read fully before waiting, so a command cannot block on
        // a full pipe, and its messages appear in any failure.
        Process p = new ProcessBuilder(command).directory(in).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    private void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(IScmVersion v) throws ScmCommunicationException {
        return new String(v.getContent(new NullProgressMonitor()), StandardCharsets.UTF_8);
    }

    /** The server reaches a repository by URL and reads a revision's author, message and files. */
    @Test
    void revisionsAndFileVersionsAreReadFromTheRepository() throws Exception {
        File repo = dir.resolve("repo").toFile();
        Path wc = dir.resolve("wc");
        run(dir.toFile(), "svnadmin", "create", repo.getPath());
        String url = repo.toURI().toString().replace("file:/", "file:///");
        run(dir.toFile(), "svn", "checkout", "-q", url, wc.toString());
        write(wc.resolve("a.txt"), "one\n");
        write(wc.resolve("gone.txt"), "bye\n");
        run(wc.toFile(), "svn", "add", "-q", "a.txt", "gone.txt");
        // Revision 1 adds a.txt and gone.txt. Revision 2 changes a.txt, adds new.txt and deletes
        // gone.txt, with a two-line message, so every kind of change is covered.
        run(wc.toFile(), "svn", "commit", "-q", "--username", "ann", "-m", "first");
        write(wc.resolve("a.txt"), "two\n");
        write(wc.resolve("new.txt"), "new\n");
        run(wc.toFile(), "svn", "add", "-q", "new.txt");
        run(wc.toFile(), "svn", "delete", "-q", "gone.txt");
        run(wc.toFile(), "svn", "commit", "-q", "--username", "ann", "-m", "second\nmore text");

        NullProgressMonitor monitor = new NullProgressMonitor();
        IScmClientConfiguration config = ScmUtils.requireScm(ScmUtils.getScmSystemFromToken("subversion"), new Options(null, url, null), NullAskUser.INSTANCE, monitor);
        config.logStatus(monitor);
        // The stored server value is the URL without its trailing slash.
        assertEquals(url.replaceAll("/$", ""), config.getServerConfiguration(null, null, null).getConfigA());

        IScmChangelist changelist = config.getChangelist("2", monitor);
        assertEquals("ann", changelist.getCommitInfo().getAuthor());
        assertEquals(Arrays.asList("second", "more text"), changelist.getChangelistLog());
        assertEquals("r2", SubversionSystem.INSTANCE.formatChangelist(changelist.getId()));
        List<String> paths = new ArrayList<String>();
        for (IScmVersion v : changelist.getVersions(monitor))
            paths.add(v.getScmPath() + (v.isDeleted() ? " deleted" : ""));
        paths.sort(null);
        assertEquals(Arrays.asList("/a.txt", "/gone.txt deleted", "/new.txt"), paths);
        // each file before the revision (what an attach compares it with); none for the added one
        List<String> before = new ArrayList<String>();
        for (IScmVersion v : changelist.getVersions(monitor))
            before.add(v.getScmPath() + "=" + (v.getPreviousVersion(monitor) == null ? null : text(v.getPreviousVersion(monitor))));
        before.sort(null);
        assertEquals(Arrays.asList("/a.txt=one\n", "/gone.txt=bye\n", "/new.txt=null"), before);

        // Paths are accepted with or without the leading slash.
        assertEquals("one\n", text(config.getVersion(new Tuple<String>("/a.txt", "1"), monitor)));
        assertEquals("two\n", text(config.getVersion(new Tuple<String>("a.txt", "2"), monitor)));
        // new.txt first exists in r2, so asking for it at r1 gives null rather than an error.
        assertNull(config.getVersion(new Tuple<String>("/new.txt", "1"), monitor));

        // local changes: a changed file keeps its base version, an added one has none
        write(wc.resolve("a.txt"), "three\n");
        write(wc.resolve("added.txt"), "x\n");
        run(wc.toFile(), "svn", "add", "-q", "added.txt");
        // The test does not rely on the order of the result, so the changed file is picked as the
        // one that has a base version.
        List<IScmLocalCheckout> modified = config.getModifiedFiles(wc.toFile(), monitor);
        assertEquals(2, modified.size());
        IScmLocalCheckout changed = modified.get(0).getBaseVersion() != null ? modified.get(0) : modified.get(1);
        assertEquals("a.txt", changed.getLocalFile().getName());
        // The base is the last committed text, "two", not the edited "three".
        assertEquals("two\n", text(changed.getBaseVersion()));
    }

    @Test
    void missingUrlUnreachableRepositoryAndUnknownRevisionsAreRefused() throws Exception {
        NullProgressMonitor monitor = new NullProgressMonitor();
        // A blank URL is a configuration error, while a well-formed URL to a missing repository is
        // a communication error.
        assertThrows(ScmConfigurationException.class, () -> ScmUtils.requireScm(SubversionSystem.INSTANCE, new Options(null, " ", null), NullAskUser.INSTANCE, monitor));
        String missing = dir.resolve("none").toUri().toString().replace("file:/", "file:///");
        assertThrows(ScmCommunicationException.class, () -> ScmUtils.requireScm(SubversionSystem.INSTANCE, new Options(null, missing, null), NullAskUser.INSTANCE, monitor));
        // a bad URL as the admin page's "Accept Certificate" button sends it
        assertThrows(ScmCommunicationException.class, () -> new SubversionCommandLineClient(null, null, null, null).acceptServerCertificate(missing, monitor));

        File repo = dir.resolve("repo").toFile();
        run(dir.toFile(), "svnadmin", "create", repo.getPath());
        IScmClientConfiguration config = ScmUtils.requireScm(SubversionSystem.INSTANCE, new Options(null, repo.toURI().toString().replace("file:/", "file:///"), null), NullAskUser.INSTANCE, monitor);
        // A new repository has only revision 0, so asking for revision 7 fails, and the message
        // names the svn log command.
        ScmCommunicationException e = assertThrows(ScmCommunicationException.class, () -> config.getChangelist("7", monitor));
        assertTrue(e.getMessage().contains("svn log"), e.getMessage());
    }

    /** A server that asks for an account (svnserve on loopback): the configured user is let in, a wrong password is not. */
    @Test
    void serverAccountsAreSentAndWrongPasswordsRefused() throws Exception {
        File repo = dir.resolve("repo").toFile();
        run(dir.toFile(), "svnadmin", "create", repo.getPath());
        // Anonymous access is off and ann with password "secret" is the only account, so the
        // configured user and password must reach the server.
        write(repo.toPath().resolve("conf/svnserve.conf"), "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
        write(repo.toPath().resolve("conf/passwd"), "[users]\nann = secret\n");
        int port;
        // Binding port 0 lets the system pick a free port, whose number is kept after the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The --foreground option keeps svnserve as the child process, so destroy in the finally
        // block stops it.
        Process server = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1", "--listen-port", String.valueOf(port), "-r", repo.getPath()).start();
        try {
            String url = "svn://127.0.0.1:" + port + "/";
            NullProgressMonitor monitor = new NullProgressMonitor();
            IScmClientConfiguration config = null;
            // svnserve may not be listening yet, so connecting is retried every 100 ms. The 51st
            // failure (i == 50) is rethrown, after about five seconds of sleeping.
            for (int i = 0; config == null; i++) {
                try {
                    config = ScmUtils.requireScm(SubversionSystem.INSTANCE, new Options(null, url, "ann", "secret"), NullAskUser.INSTANCE, monitor);
                } catch (ScmCommunicationException e) {
                    if (i == 50)
                        throw e;
                    Thread.sleep(100);
                }
            }
            assertEquals("ann", config.getUserName());
            config.logStatus(monitor);
            // The same user with a wrong password is refused.
            assertThrows(ScmCommunicationException.class, () -> ScmUtils.requireScm(SubversionSystem.INSTANCE, new Options(null, url, "ann", "wrong"), NullAskUser.INSTANCE, monitor));
        } finally {
            server.destroy();
        }
    }
}
