/*
 * Represents one git working folder and answers the program's repository questions by running git
 * inside it and parsing the output. run is the single gateway to git. runOrNull turns a git error
 * exit into null so lookups can report absence, while failures to start git still throw. Local
 * files map to versions at HEAD, and commits become GitChangelist objects.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One git repository folder, reached by running the git executable in it.
 */
final class GitRepository implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(GitRepository.class);

    private final String exe;
    private final File folder;

    GitRepository(String exe, File folder) {
        this.exe = exe;
        this.folder = folder.getAbsoluteFile();
    }

    /**
     * Runs git with the arguments in the repository folder.
     * @return its standard output
     * @throws ScmCommunicationException when git can't be started or exits with an error
     */
    byte[] run(String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>(args.length + 1);
        command.add(exe);
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).directory(folder).start();
            // git gets no input, so standard input is closed at once and git sees end of input
            // instead of waiting.
            process.getOutputStream().close();
            // Standard error is drained on another thread, so a full error pipe cannot stall git
            // while standard output is read to its end.
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            byte[] out = IOUtils.toByteArray(process.getInputStream());
            int exit = process.waitFor();
            // The exception thrown here has no cause; runOrNull depends on that to tell a git
            // error exit from a failure to run git.
            if (exit != 0)
                throw new ScmCommunicationException("git " + StringUtils.join(args, ' ') + " failed (exit " + exit + "): "
                        + new String(err.join(), StandardCharsets.UTF_8).trim());
            return out;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run " + exe + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted while running git", e);
        }
    }

    private static byte[] readAll(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            return e.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * The trimmed output as text, or null when git exits with an error.
     */
    String runOrNull(String... args) throws ScmCommunicationException {
        try {
            return text(run(args)).trim();
        } catch (ScmCommunicationException e) {
            // Only an error exit, which has no cause, becomes null; a failure to start git is
            // passed on.
            if (e.getCause() != null)
                throw e;
            return null;
        }
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String getDisplayableConfiguration() {
        return "Git repository " + folder.getPath();
    }

    /**
     * The origin URL, or the repository folder when there is no origin.
     */
    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
        IScmVersion version, IScmChangelist atomicChange) throws ScmCommunicationException {
        String origin = runOrNull("config", "--get", "remote.origin.url");
        // An empty or missing remote.origin.url falls back to the absolute folder path, so the
        // value is never empty.
        return ScmConnectionParameters.fromList(Collections.singletonList(StringUtils.isEmpty(origin) ? folder.getPath() : origin));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        String version = text(run("--version")).trim();
        String gitDir = text(run("rev-parse", "--git-dir")).trim();
        // HEAD does not resolve in a repository with no commits yet, so runOrNull gives null and
        // the status shows "(no commits)".
        String head = runOrNull("rev-parse", "--verify", "-q", "HEAD");
        String status = version + "; repository " + gitDir + "; HEAD " + (StringUtils.isEmpty(head) ? "(no commits)" : head);
        log.info(status);
        monitor.subTask(status);
    }

    @Override
    public String getUserName() {
        try {
            // An unset user.name makes git exit with an error, so the result is null; a failure to
            // run git also gives null here.
            return StringUtils.trimToNull(runOrNull("config", "user.name"));
        } catch (ScmCommunicationException e) {
            return null;
        }
    }

    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        // ls-files prints nothing for a file git does not track, and such a file gets no base
        // version.
        String scmPath = text(run("ls-files", "--full-name", "--", path.getAbsolutePath())).trim();
        if (scmPath.isEmpty())
            return new ScmLocalCheckout(path, null);
        return new ScmLocalCheckout(path, headVersion(scmPath));
    }

    private IScmVersion headVersion(String scmPath) throws ScmCommunicationException {
        String head = runOrNull("rev-parse", "--verify", "-q", "HEAD");
        // Every tracked file gets the HEAD commit id as its version name; a repository with no
        // commits gives no base.
        return StringUtils.isEmpty(head) ? null : new GitVersion(this, scmPath, head, false);
    }

    /**
     * The changed, added and untracked files below the directory, from "git status".
     */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        String top = text(run("rev-parse", "--show-toplevel")).trim();
        // Each -z entry is "XY path", with the index status in X. --untracked-files=all lists the
        // files inside untracked folders one by one.
        String[] entries = text(run("status", "--porcelain", "-z", "--untracked-files=all", "--", directory.getAbsolutePath())).split("\0");
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            if (entry.length() < 4)
                continue;
            char index = entry.charAt(0);
            String scmPath = entry.substring(3);
            // For a rename or copy, the next entry is the old path, which is where HEAD has the
            // file. ++i moves past it so it is not read as an entry of its own, as in "R  new.txt"
            // followed by "old.txt".
            String headPath = scmPath;
            // a rename is followed by its source path
            if (index == 'R' || index == 'C')
                headPath = entries[++i];
            // Untracked ('?') and newly added ('A') files have no HEAD version. A file changed
            // only in the working tree has a space in X and still gets one.
            boolean isNew = index == '?' || index == 'A';
            result.add(new ScmLocalCheckout(new File(top, scmPath), isNew ? null : headVersion(headPath)));
        }
        return result;
    }

    /**
     * Git keeps no pending changelists (see {@link GitSystem#supportsLocalAtomicChangelists()}).
     */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
        return new IScmChangelist[0];
    }

    /**
     * @param versionSpec the path in the repository and a commit (id, branch or tag)
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // --end-of-options keeps a spec that starts with a dash from being read as an option, and
        // "^{commit}" makes tags and branches resolve to their commit.
        String commit = runOrNull("rev-parse", "--verify", "-q", "--end-of-options", versionSpec.get(1) + "^{commit}");
        // "cat-file -e" prints nothing in either case and exits with an error when the path is not
        // in that commit, so only null, not an empty string, means missing.
        if (StringUtils.isEmpty(commit) || runOrNull("cat-file", "-e", commit + ":" + versionSpec.get(0)) == null)
            return null;
        return new GitVersion(this, versionSpec.get(0), commit, false);
    }

    /**
     * @param id a commit id (or branch or tag); never read as an option of git
     * @throws ScmCommunicationException when the repository has no such commit
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // %H, "%an <%ae>", %at and %B are separated by NUL, and the limit of 4 keeps the message
        // whole. The final "--" ends the revisions, so the id is never read as a path.
        String[] fields = text(run("show", "-s", "--format=%H%x00%an <%ae>%x00%at%x00%B", "--end-of-options", id + "^{commit}", "--")).split("\0", 4);
        // Trailing whitespace, including the newlines after the message, is stripped. An id that
        // git cannot resolve has already failed in run before this line.
        return new GitChangelist(this, fields[0], fields[1], Long.parseLong(fields[2]), StringUtils.stripEnd(fields[3], null));
    }

    @Override
    public IScmSystem getScmSystem() {
        return GitSystem.INSTANCE;
    }
}
