/*
 * Runs the git command line in a temporary folder to build a two-commit history, then reads it
 * back through GitSystem. It checks a commit's id, author, message and file versions, older
 * versions by path and commit, and local changes, including untracked files and a staged rename.
 * The second test checks that bad settings are configuration errors and that unknown or
 * option-like commit ids fail without touching the folder. Both tests need git on the path.
 */
package com.welvitro.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.beans.NullAskUser;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.impl.git.GitSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitSystemTest {
    @TempDir
    Path dir;

    /**
     * Passes the identity with -c so commits work without any global git config. Error output is
     * merged and read in full before waiting, so a failing command's text becomes the assertion
     * message. The trimmed output is returned, for example the hash from rev-parse.
     */
    private String git(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("git", "-c", "user.name=Ann", "-c", "user.email=ann@example.com"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private void write(String name, String text) throws IOException {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(IScmVersion v) throws ScmCommunicationException {
        return new String(v.getContent(new NullProgressMonitor()), StandardCharsets.UTF_8);
    }

    /** The server opens a configured repository and reads a commit's author, message and files. */
    @Test
    void commitsAndFileVersionsAreReadFromTheRepository() throws Exception {
        git("init", "-q");
        write("a.txt", "one\n");
        write("gone.txt", "bye\n");
        git("add", ".");
        git("commit", "-q", "-m", "first");
        String first = git("rev-parse", "HEAD");
        write("a.txt", "two\n");
        write("new.txt", "new\n");
        // The second commit holds one of each change kind: a.txt modified, new.txt added, gone.txt
        // deleted.
        git("rm", "-q", "gone.txt");
        git("add", ".");
        git("commit", "-q", "-m", "second\n\nmore text");
        String second = git("rev-parse", "HEAD");

        NullProgressMonitor monitor = new NullProgressMonitor();
        IScmClientConfiguration config = ScmUtils.requireScm(GitSystem.INSTANCE, new Options(dir.toString()), NullAskUser.INSTANCE, monitor);
        config.logStatus(monitor);
        // The first server setting is the repository folder's absolute path.
        assertEquals(dir.toFile().getAbsolutePath(), config.getServerConfiguration(null, null, null).getConfigA());

        IScmChangelist changelist = config.getChangelist(second, monitor);
        assertEquals(second, changelist.getId());
        assertEquals("Ann <ann@example.com>", changelist.getCommitInfo().getAuthor());
        // The blank line between the message's subject and body survives as an empty entry.
        assertEquals(Arrays.asList("second", "", "more text"), changelist.getChangelistLog());
        assertTrue(changelist.isAtomic() && !changelist.isPending());
        // The formatted id is the first 7 characters of the full hash.
        assertEquals(second.substring(0, 7), GitSystem.INSTANCE.formatChangelist(changelist.getId()));

        List<IScmVersion> versions = changelist.getVersions(monitor);
        // Versions come back ordered by path, which the index-based checks below rely on.
        assertEquals(Arrays.asList("a.txt", "gone.txt", "new.txt"), Arrays.asList(versions.get(0).getScmPath(), versions.get(1).getScmPath(), versions.get(2).getScmPath()));
        assertEquals("two\n", text(versions.get(0)));
        assertTrue(versions.get(1).isDeleted());
        assertNull(versions.get(1).getContent(monitor));
        assertFalse(versions.get(2).isDeleted());

        // the first commit (no parent) lists its files as well; an older version by path and commit
        assertEquals(2, config.getChangelist(first, monitor).getVersions(monitor).size());
        assertEquals("one\n", text(config.getVersion(new Tuple<String>("a.txt", first), monitor)));
        // A path absent at that commit gives null rather than an error.
        assertNull(config.getVersion(new Tuple<String>("new.txt", first), monitor));

        // local changes: a changed file keeps its base version, an untracked one has none
        write("a.txt", "three\n");
        write("untracked.txt", "x\n");
        List<IScmLocalCheckout> modified = config.getModifiedFiles(dir.toFile(), monitor);
        assertEquals(2, modified.size());
        // The changed tracked file comes first; files are compared by absolute path because the
        // checkout may hold a relative one.
        assertEquals(new File(dir.toFile(), "a.txt").getAbsoluteFile(), modified.get(0).getLocalFile().getAbsoluteFile());
        assertEquals("two\n", text(modified.get(0).getBaseVersion()));
        assertNull(modified.get(1).getBaseVersion());
        // The base version's path is relative to the repository root, not the local file path.
        assertEquals("a.txt", config.getLocalCheckout(dir.resolve("a.txt").toFile(), monitor).getBaseVersion().getScmPath());
        // a staged rename keeps the base version of its source path
        git("mv", "new.txt", "moved.txt");
        // With the rename staged, it sits second in the list, and its base content is that of
        // new.txt at the last commit.
        assertEquals("new\n", text(config.getModifiedFiles(dir.toFile(), monitor).get(1).getBaseVersion()));
    }

    @Test
    void badSettingsAndUnknownCommitsAreRefused() throws Exception {
        NullProgressMonitor monitor = new NullProgressMonitor();
        // A blank path and a missing folder are refused before any repository is looked for.
        assertThrows(ScmConfigurationException.class, () -> ScmUtils.requireScm(GitSystem.INSTANCE, new Options(" "), NullAskUser.INSTANCE, monitor));
        assertThrows(ScmConfigurationException.class, () -> ScmUtils.requireScm(GitSystem.INSTANCE, new Options(dir.resolve("missing").toString()), NullAskUser.INSTANCE, monitor));
        // an existing folder that holds no repository
        ScmConfigurationException notRepo = assertThrows(ScmConfigurationException.class, () -> ScmUtils.requireScm(GitSystem.INSTANCE, new Options(dir.toString()), NullAskUser.INSTANCE, monitor));
        assertTrue(notRepo.getMessage().contains("not a git repository"), notRepo.getMessage());

        git("init", "-q");
        IScmClientConfiguration config = ScmUtils.requireScm(GitSystem.INSTANCE, new Options(dir.toString()), NullAskUser.INSTANCE, monitor);
        // An unknown commit is a communication error whose message names the git show command that
        // failed.
        ScmCommunicationException e = assertThrows(ScmCommunicationException.class, () -> config.getChangelist("0123456789abcdef", monitor));
        assertTrue(e.getMessage().contains("git show"), e.getMessage());
        // In a repository with no commits, HEAD names no version, so the lookup gives null.
        assertNull(config.getVersion(new Tuple<String>("a.txt", "HEAD"), monitor));
        // ids come from requests: one that looks like an option of git stays a (missing) revision
        File out = dir.resolve("out.txt").toFile();
        assertThrows(ScmCommunicationException.class, () -> config.getChangelist("--output=" + out, monitor));
        // The folder still holds only .git, showing that git did not take the id as an option and
        // write an output file.
        assertEquals(Arrays.asList(".git"), Arrays.asList(dir.toFile().list()));
    }
}
