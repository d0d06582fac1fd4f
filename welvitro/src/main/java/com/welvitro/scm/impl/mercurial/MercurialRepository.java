/*
 * Answers every repository question for one Mercurial folder by running hg there and parsing its
 * text output. run builds the command line, and runOrNull turns an hg error exit into null, which
 * most lookups read as "not found"; a failure to start hg still propagates. parent() finds the
 * working folder's parent changeset, which getLocalCheckout and getModifiedFiles use as the base
 * version of local files. getVersion and getChangelist turn any hg revision form into a full node
 * id. Each version is an ScmVersion whose content is read later with "hg cat".
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmChangelist;
import com.welvitro.scm.impl.common.ScmCommand;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckout;
import com.welvitro.scm.impl.common.ScmVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One Mercurial repository folder, reached by running hg in it (HGPLAIN set, so that no user
 * setting changes the output).
 */
final class MercurialRepository implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(MercurialRepository.class);

    /** The id hg gives the parent of a first changeset. */
    private static final String NULL_ID = StringUtils.repeat("0", 40);

    private final String exe;
    private final File folder;

    MercurialRepository(String exe, File folder) {
        this.exe = exe;
        // Stored as an absolute path, so the folder hg runs in, and the files built from it in
        // getModifiedFiles, do not depend on the current working folder.
        this.folder = folder.getAbsoluteFile();
    }

    /**
     * Runs hg with the arguments in the repository folder.
     * @return its standard output
     * @throws ScmCommunicationException when hg can't be started or exits with an error (then with no cause)
     */
    byte[] run(String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>(args.length + 1);
        command.add(exe);
        command.addAll(Arrays.asList(args));
        return ScmCommand.run(command, folder, Collections.singletonMap("HGPLAIN", "1"), null);
    }

    /** The trimmed output, or null when hg exits with an error (such as "no such file"). */
    String runOrNull(String... args) throws ScmCommunicationException {
        try {
            return text(run(args)).trim();
        } catch (ScmCommunicationException e) {
            // A cause means hg could not be started or read, which is not a "not found" answer, so
            // it is rethrown.
            if (e.getCause() != null)
                throw e;
            return null;
        }
    }

    static String text(byte[] bytes) {
        return ScmCommand.text(bytes);
    }

    @Override
    public String getDisplayableConfiguration() {
        return "Mercurial repository " + folder.getPath();
    }

    /** The default path, or the repository folder when there is none. */
    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange)
            throws ScmCommunicationException {
        String path = runOrNull("paths", "default");
        // With no default path, the output is null or empty, and the repository folder becomes the
        // single connection value instead.
        return ScmConnectionParameters.fromList(Collections.singletonList(StringUtils.isEmpty(path) ? folder.getPath() : path));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        // Keeps only the first line of the version output.
        String version = StringUtils.substringBefore(text(run("version", "-q")), "\n").trim();
        String parent = parent();
        String status = version + "; repository " + folder.getPath() + "; parent " + (parent == null ? "(no changesets)" : parent);
        log.info(status);
        monitor.subTask(status);
    }

    @Override
    public String getUserName() {
        // Any failure, including hg not starting, gives null, and a blank configured name also
        // becomes null.
        try {
            return StringUtils.trimToNull(runOrNull("config", "ui.username"));
        } catch (ScmCommunicationException e) {
            return null;
        }
    }

    /** The working folder's parent changeset; null before the first one. */
    private String parent() throws ScmCommunicationException {
        String node = text(run("log", "-r", ".", "-T", "{node}")).trim();
        // Both empty output and the all-zero id mean there is no changeset yet, and both map to
        // null.
        return node.isEmpty() || node.equals(NULL_ID) ? null : node;
    }

    private ScmVersion version(String path, String node, boolean deleted) {
        // The reader runs "hg cat" only when asked. The "path:" prefix makes hg take the name as a
        // path from the repository root rather than as a pattern, and "--" keeps a name that
        // starts with a dash from being read as an option.
        return new ScmVersion(path, node, deleted, v -> run("cat", "-r", v.getScmVersionName(), "--", "path:" + v.getScmPath()));
    }

    /** The version of the working folder's parent; none for a file hg doesn't track. */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        String parent = parent();
        // Without a parent nothing is tracked, so hg is not asked. Otherwise "hg files" at the
        // parent prints the file's repository path, and empty or error output means the file was
        // not tracked there.
        String scmPath = parent == null ? null : runOrNull("files", "-r", parent, "-T", "{path}\\n", "--", path.getAbsolutePath());
        return new ScmLocalCheckout(path, StringUtils.isEmpty(scmPath) ? null : version(scmPath, parent, false));
    }

    /**
     * The changed, added, removed and untracked files below the directory, from "hg status".
     */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        String parent = parent();
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        // "-0" ends each entry with a NUL, so names with spaces or newlines split correctly. Each
        // entry is a status letter, a space and a path relative to the root, for example "M
        // src/a.txt".
        for (String entry : text(run("status", "-m", "-a", "-r", "-d", "-u", "-0", "--", directory.getAbsolutePath())).split("\0")) {
            // Skips the empty piece after the final NUL and any entry too short to hold a name.
            if (entry.length() < 3)
                continue;
            String scmPath = entry.substring(2);
            boolean isNew = entry.charAt(0) == 'A' || entry.charAt(0) == '?';
            // Added (A) and untracked (?) files have no base version, and neither does any file
            // before the first changeset; every other file is based on the parent. Paths are
            // joined to the repository root, not to the given directory.
            result.add(new ScmLocalCheckout(new File(folder, scmPath), isNew || parent == null ? null : version(scmPath, parent, false)));
        }
        return result;
    }

    /** Mercurial keeps no pending changelists (see {@link MercurialSystem#supportsLocalAtomicChangelists()}). */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
        return new IScmChangelist[0];
    }

    /**
     * @param versionSpec the path in the repository and a changeset (id, branch, tag or revision number)
     * @return null when the changeset doesn't have the file
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // The second element of the spec may be any revision form, and "-l 1" keeps a single node;
        // an unknown revision ends in an error exit and so gives null.
        String node = runOrNull("log", "-r", versionSpec.get(1), "-l", "1", "-T", "{node}");
        // A leading slash is dropped, because "path:" expects a path relative to the repository
        // root.
        String path = StringUtils.removeStart(versionSpec.get(0), "/");
        if (StringUtils.isEmpty(node) || StringUtils.isEmpty(runOrNull("files", "-r", node, "--", "path:" + path)))
            return null;
        return version(path, node, false);
    }

    /**
     * The changeset and the files it adds, changes or removes, compared with its first parent.
     * @throws ScmCommunicationException when the repository has no such changeset
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // Fields are joined by NUL, and the split stops at 4 pieces, so the description keeps its
        // own newlines and tabs. hgdate prints seconds and then a time zone offset.
        String[] fields = text(run("log", "-r", id, "-l", "1", "-T", "{node}\\0{author}\\0{date|hgdate}\\0{desc}")).split("\0", 4);
        // Empty output, such as from a revision set that matches nothing, splits into fewer than 4
        // fields.
        if (fields.length < 4)
            throw new ScmCommunicationException("The Mercurial repository has no changeset " + id);
        List<IScmVersion> versions = new ArrayList<IScmVersion>();
        // Querying by the full node keeps the file list on the same changeset as the header.
        // Status R marks a removed file, the only kind of entry made a deleted version.
        for (String entry : text(run("status", "--change", fields[0], "-m", "-a", "-r", "-0")).split("\0"))
            if (entry.length() > 2)
                versions.add(version(entry.substring(2), fields[0], entry.charAt(0) == 'R'));
        // The first hgdate number is seconds since the epoch; multiplying it by 1000 gives the
        // milliseconds that Date takes, and the offset is dropped because the epoch count is
        // already absolute.
        Date date = new Date(Long.parseLong(StringUtils.substringBefore(fields[2], " ")) * 1000L);
        // A changeset read here is never pending and carries no local files.
        return new ScmChangelist(this, fields[0], fields[1], date, fields[3], false, versions, Collections.<IScmLocalCheckout>emptyList());
    }

    @Override
    public IScmSystem getScmSystem() {
        return MercurialSystem.INSTANCE;
    }
}
