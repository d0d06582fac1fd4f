/*
 * Builds a two-changeset history in a temporary folder with the hg command line, then connects
 * through the system looked up by its "mercurial" token, with the repository option set to a
 * subfolder. It reads a changeset's author, message and files, versions by path and revision, and
 * local changes. The second test checks that folders outside any repository are configuration
 * errors. hg must be on the path.
 */
package com.welvitro.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvitro.beans.NullAskUser;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.impl.mercurial.MercurialSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MercurialSystemTest {
    @TempDir
    Path dir;

    /**
     * One monitor is shared by every call in a test.
     */
    private final NullProgressMonitor monitor = new NullProgressMonitor();

    /**
     * Sets the username through --config so commits need no user config; merged output becomes the
     * message if the command fails.
     */
    private void hg(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("hg", "--config", "ui.username=Ann <ann@example.org>"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    private void write(String file, String text) throws Exception {
        Files.write(dir.resolve(file), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(IScmVersion v) throws ScmCommunicationException {
        return new String(v.getContent(new NullProgressMonitor()), StandardCharsets.UTF_8);
    }

    /**
     * Options start from null with only the Mercurial repository set, and the system is found by
     * its token, so the token lookup is exercised too.
     */
    private IScmClientConfiguration connect(File folder) throws Exception {
        Options options = new Options(null);
        options.setHgRepository(folder);
        return ScmUtils.requireScm(ScmUtils.getScmSystemFromToken("mercurial"), options, NullAskUser.INSTANCE, monitor);
    }

    /** A trigger names Mercurial; the server reads a changeset's author, message, files and their versions, and the local changes. */
    @Test
    void changesetsVersionsAndLocalChangesAreReadFromTheRepository() throws Exception {
        hg("init");
        write("a.txt", "one\n");
        write("gone.txt", "bye\n");
        hg("add", "-q");
        hg("commit", "-q", "-m", "first");
        write("a.txt", "two\n");
        write("new.txt", "new\n");
        hg("add", "-q", "new.txt");
        hg("remove", "-q", "gone.txt");
        hg("commit", "-q", "-m", "second\nmore text");

        Files.createDirectories(dir.resolve("sub"));
        // Connecting from the subfolder must find the repository root above it.
        IScmClientConfiguration config = connect(dir.resolve("sub").toFile());
        config.logStatus(monitor);
        // Compared with the real path, symbolic links resolved, because the expected root is
        // reported that way.
        assertEquals(dir.toRealPath().toString(), config.getServerConfiguration(null, null, null).getConfigA());

        // "1" is the local revision number of the second commit, since numbering starts at 0.
        IScmChangelist changelist = config.getChangelist("1", monitor);
        assertEquals("Ann <ann@example.org>", changelist.getCommitInfo().getAuthor());
        // The message's two lines give two entries; no blank line was written between them.
        assertEquals(Arrays.asList("second", "more text"), changelist.getChangelistLog());
        // 12 characters is the length of Mercurial's short changeset hash.
        assertEquals(12, MercurialSystem.INSTANCE.formatChangelist(changelist.getId()).length());
        List<String> paths = new ArrayList<String>();
        for (IScmVersion v : changelist.getVersions(monitor))
            paths.add(v.getScmPath() + (v.isDeleted() ? " deleted" : ""));
        // The order of versions is not assumed, so the paths, marked when deleted, are sorted
        // before comparing.
        paths.sort(null);
        assertEquals(Arrays.asList("a.txt", "gone.txt deleted", "new.txt"), paths);
        // A leading slash in the path is accepted, and "tip" resolves to the second changeset,
        // whose id is the version's name.
        assertEquals(changelist.getId(), config.getVersion(new Tuple<String>("/a.txt", "tip"), monitor).getScmVersionName());

        assertEquals("one\n", text(config.getVersion(new Tuple<String>("a.txt", "0"), monitor)));
        // new.txt did not exist at revision 0, so there is no version.
        assertNull(config.getVersion(new Tuple<String>("new.txt", "0"), monitor));
        // An unknown revision is a communication error, not null.
        assertThrows(ScmCommunicationException.class, () -> config.getChangelist("nosuch", monitor));

        // local changes: a changed file keeps its base version, an untracked one has none
        write("a.txt", "three\n");
        write("untracked.txt", "x\n");
        List<IScmLocalCheckout> modified = config.getModifiedFiles(dir.toFile(), monitor);
        assertEquals(2, modified.size());
        // The order of modified files is not fixed here, so the entry that has a base version is
        // taken as the changed file.
        IScmLocalCheckout changed = modified.get(0).getBaseVersion() != null ? modified.get(0) : modified.get(1);
        assertEquals("a.txt", changed.getLocalFile().getName());
        assertEquals("two\n", text(changed.getBaseVersion()));
        assertEquals("two\n", text(config.getLocalCheckout(dir.resolve("a.txt").toFile(), monitor).getBaseVersion()));
        // An untracked file still gets a checkout, only without a base version.
        assertNull(config.getLocalCheckout(dir.resolve("untracked.txt").toFile(), monitor).getBaseVersion());
    }

    @Test
    void aFolderOutsideAnyRepositoryIsAConfigurationError() {
        // This test never runs hg init, so the temporary folder is outside any repository, and a
        // missing folder is refused the same way.
        assertThrows(ScmConfigurationException.class, () -> connect(dir.toFile()));
        assertThrows(ScmConfigurationException.class, () -> connect(dir.resolve("missing").toFile()));
    }
}
