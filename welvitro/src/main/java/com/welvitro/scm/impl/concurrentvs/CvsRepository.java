/*
 * Represents one CVS repository, given by its CVSROOT, and answers questions about it by running
 * the cvs program. Repository commands go through remote, which adds -Q and -d with the root;
 * working-copy commands run cvs in that folder. Local files are matched against the CVS/Entries
 * and CVS/Repository files beside them. Each version reads its content later with "cvs checkout
 * -p". Because CVS has no changelists, the changelist methods return nothing or fail.
 */
package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmCommand;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckout;
import com.welvitro.scm.impl.common.ScmVersion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One CVS repository, reached by running cvs with its CVSROOT; local files are read from the
 * working copy they are in.
 */
final class CvsRepository implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(CvsRepository.class);

    /** The user in a CVSROOT such as ":pserver:ann@host:/cvsroot". */
    private static final Pattern ROOT_USER = Pattern.compile("^:[^:]+:([^@:]+)@");
    /** An "rlog" revision and its state. */
    private static final Pattern REVISION = Pattern.compile("^revision (\\S+).*?\\n.*?state: ([^;]+);", Pattern.MULTILINE | Pattern.DOTALL);

    private final String exe;
    private final String root;

    CvsRepository(String exe, String root) {
        this.exe = exe;
        this.root = root;
    }

    /** Runs cvs with the arguments in the folder. */
    private byte[] run(File folder, String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>(args.length + 1);
        command.add(exe);
        command.addAll(Arrays.asList(args));
        return ScmCommand.run(command, folder, null, null);
    }

    /** Runs a quiet cvs command on the repository. */
    byte[] remote(String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>(Arrays.asList("-Q", "-d", root));
        command.addAll(Arrays.asList(args));
        // -Q keeps cvs's informational messages out of the output that callers parse. The command
        // always runs in the JVM's temporary folder, whichever working copy the caller deals with.
        return run(new File(System.getProperty("java.io.tmpdir")), command.toArray(new String[0]));
    }

    @Override
    public String getDisplayableConfiguration() {
        return "CVS repository " + root;
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) {
        return ScmConnectionParameters.fromList(Collections.singletonList(root));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        String version = ScmCommand.text(run(null, "-v")).trim();
        // The top-level entries from "cvs rls", one per whitespace-separated word, are joined with
        // commas for the status line.
        String modules = ScmCommand.text(remote("rls")).trim().replaceAll("\\s+", ", ");
        String status = StringUtils.substringBefore(version, "\n") + "; repository " + root + " (" + modules + ")";
        log.info(status);
        monitor.subTask(status);
    }

    /** The CVSROOT's user; the operating system's user for a root that names none. */
    @Override
    public String getUserName() {
        Matcher user = ROOT_USER.matcher(root);
        // Example: ":pserver:ann@host:/cvsroot" gives "ann". A local root such as "/cvsroot" has
        // no method prefix, so it does not match.
        return user.find() ? user.group(1) : System.getProperty("user.name");
    }

    private ScmVersion version(String path, String revision, boolean deleted) {
        // The reader prints the revision to standard output with "checkout -p", so nothing is
        // written to any working copy.
        return new ScmVersion(path, revision, deleted, v -> remote("checkout", "-p", "-r", v.getScmVersionName(), v.getScmPath()));
    }

    /**
     * The revision the working copy's CVS/Entries gives the file; none for a file that is not in
     * CVS or added locally.
     */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        // CVS keeps its bookkeeping in a CVS folder beside the file. A missing Repository or
        // Entries file throws IOException, which leads to the no-base result below.
        File admin = new File(path.getAbsoluteFile().getParentFile(), "CVS");
        try {
            String directory = new String(Files.readAllBytes(new File(admin, "Repository").toPath()), StandardCharsets.UTF_8).trim();
            for (String entry : Files.readAllLines(new File(admin, "Entries").toPath(), StandardCharsets.UTF_8)) {
                // Entries lines look like "/A.java/1.3/timestamp//". The leading slash makes field
                // 0 empty, which skips directory lines starting with "D". The -1 limit keeps
                // trailing empty fields.
                String[] fields = entry.split("/", -1);
                if (fields.length > 2 && fields[0].isEmpty() && fields[1].equals(path.getName())) {
                    // "0" is a file added locally, "-1.2" one removed locally
                    String revision = StringUtils.removeStart(fields[2], "-");
                    // Revision "0" gives no base version. Otherwise the repository path joins the
                    // CVS/Repository directory and the file name: "mod/src" and "A.java" give
                    // "mod/src/A.java".
                    return new ScmLocalCheckout(path, revision.equals("0") ? null : version(directory + "/" + path.getName(), revision, false));
                }
            }
        } catch (IOException e) {
            // not in a working copy
        }
        return new ScmLocalCheckout(path, null);
    }

    /**
     * The changed, added, removed and unknown files below the directory, from "cvs -n update".
     */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        // -n makes the update report what it would do without touching any file, and -q drops the
        // per-directory messages.
        for (String line : ScmCommand.text(run(directory, "-n", "-q", "update")).split("\r?\n")) {
            // Only lines such as "M src/A.java" count: a status letter among M, A, R, C and ?,
            // followed by a space. Other status letters and message lines are skipped.
            if (line.length() < 3 || "MARC?".indexOf(line.charAt(0)) < 0 || line.charAt(1) != ' ')
                continue;
            File file = new File(directory, line.substring(2));
            // Added and unknown files have no repository revision yet. The others take theirs from
            // CVS/Entries, where a removed file's "-1.2" still gives 1.2.
            result.add(line.charAt(0) == 'A' || line.charAt(0) == '?' ? new ScmLocalCheckout(file, null) : getLocalCheckout(file, monitor));
        }
        return result;
    }

    /** CVS keeps no changelists. */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
        return new IScmChangelist[0];
    }

    /**
     * @param versionSpec the file's path in the repository and a revision or tag
     * @return null when the file has no such revision
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        String path = StringUtils.removeStart(versionSpec.get(0), "/");
        String log;
        try {
            log = ScmCommand.text(remote("rlog", "-N", "-r" + versionSpec.get(1), path));
        } catch (ScmCommunicationException e) {
            // An exception with a cause means cvs could not be run, so it is passed on. An error
            // exit without a cause means the file or revision is missing, and that is reported as
            // null.
            if (e.getCause() != null)
                throw e;
            return null;
        }
        // REVISION's group 1 is the revision and group 2 the state; the lazy parts skip the rest
        // of the revision line and the date line up to "state:". For "revision 1.2\ndate: ...;
        // author: ann;  state: dead;" it yields "1.2" and "dead".
        Matcher revision = REVISION.matcher(log);
        // The state "dead" marks a revision in which the file was removed, so it becomes a deleted
        // version.
        return revision.find() ? version(path, revision.group(1), revision.group(2).trim().equals("dead")) : null;
    }

    /**
     * CVS commits file by file, so no changelist has the id.
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        throw new ScmCommunicationException("CVS keeps no changelists; there is none with the id " + id);
    }

    @Override
    public IScmSystem getScmSystem() {
        return CvsSystem.INSTANCE;
    }
}
