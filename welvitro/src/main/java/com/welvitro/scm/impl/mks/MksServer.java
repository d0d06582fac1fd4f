/*
 * Answers repository questions for one Integrity server by running si with --batch and the stored
 * connection values, then parsing its text. A server-side version is named by a project file path
 * and a member name, and its content is read with "si viewrevision --project". A sandbox file is
 * looked up through "si memberinfo" and read with "--sandbox". getModifiedFiles and
 * getLocalChangelists build on getLocalCheckout and getChangelist, so every item they list costs
 * one more si call.
 */
package com.welvitro.scm.impl.mks;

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
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One Integrity server, reached by running si in batch mode with the configured connection.
 */
final class MksServer implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(MksServer.class);

    /** The name of a project's file; a subproject is a folder with one. */
    private static final String PROJECT_FILE = "project.pj";

    private final String exe;
    private final String host;
    private final String port;
    private final String user;
    private final String password;

    MksServer(String exe, String host, String port, String user, String password) {
        this.exe = exe;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Runs the si command with the arguments and the connection's options in the folder (the current one when null). */
    byte[] run(File folder, String command, String... args) throws ScmCommunicationException {
        // The command name comes before the options. The host is always passed, while the port,
        // user and password are added only when they are set.
        List<String> line = new ArrayList<String>(Arrays.asList(exe, command, "--batch", "--hostname=" + host));
        if (port != null)
            line.add("--port=" + port);
        if (user != null)
            line.add("--user=" + user);
        if (password != null)
            line.add("--password=" + password);
        line.addAll(Arrays.asList(args));
        return ScmCommand.run(line, folder, null, null);
    }

    private String text(File folder, String command, String... args) throws ScmCommunicationException {
        return ScmCommand.text(run(folder, command, args));
    }

    @Override
    public String getDisplayableConfiguration() {
        // For example, host h, port 7001 and user u give "Integrity server h:7001 as u".
        return "Integrity server " + host + (port == null ? "" : ":" + port) + (user == null ? "" : " as " + user);
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) {
        // The connection values are the host and then the port, which may be null.
        return ScmConnectionParameters.fromList(Arrays.asList(host, port));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        // The lines of the server list are joined with "; " so the status fits in one log line and
        // one progress label.
        String status = "Integrity: " + text(null, "servers").trim().replaceAll("\\s*\\r?\\n\\s*", "; ");
        log.info(status);
        monitor.subTask(status);
    }

    /** The configured user; else si connects as the operating system's user. */
    @Override
    public String getUserName() {
        return user != null ? user : System.getProperty("user.name");
    }

    /** A revision of a member of a server project. */
    private ScmVersion projectVersion(String project, String member, String revision, boolean deleted) {
        // The project path ends in project.pj, which is replaced by the member name:
        // "a/b/project.pj" with "c.txt" gives "a/b/c.txt".
        String path = StringUtils.removeEnd(project, PROJECT_FILE) + member;
        // The content is read only when it is asked for, and si runs again on each call.
        return new ScmVersion(path, revision, deleted, v -> run(null, "viewrevision", "--project=" + project, "--revision=" + revision, member));
    }

    /** The member revision a sandbox file is at ("si memberinfo"); none for a file that is no member. */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        String sandbox = null;
        String revision = null;
        try {
            // si runs in the file's own folder, and memberinfo prints "Name: value" lines, of
            // which only the sandbox name and the member revision are kept.
            for (String line : text(path.getAbsoluteFile().getParentFile(), "memberinfo", path.getAbsolutePath()).split("\r?\n")) {
                String name = StringUtils.substringBefore(line, ":").trim();
                if (name.equals("Sandbox Name"))
                    sandbox = StringUtils.substringAfter(line, ":").trim();
                else if (name.equals("Member Revision"))
                    revision = StringUtils.substringAfter(line, ":").trim();
            }
        } catch (ScmCommunicationException e) {
            // An error exit with no cause means the file is not a member, and it falls through to
            // a checkout with no version; a failure to run si is rethrown.
            if (e.getCause() != null)
                throw e;
        }
        // Both values are needed to read the base revision later.
        if (sandbox == null || StringUtils.isEmpty(revision))
            return new ScmLocalCheckout(path, null);
        // Final copies that the content reader captures; it reads the revision through the
        // sandbox, by the file's absolute path.
        String box = sandbox;
        String member = path.getAbsolutePath();
        String base = revision;
        return new ScmLocalCheckout(path, new ScmVersion(member, base, false,
                v -> run(null, "viewrevision", "--sandbox=" + box, "--revision=" + base, member)));
    }

    /** The sandbox members below the directory that differ from their member revisions. */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        // Names are joined to the given directory. Entries ending in project.pj are subprojects
        // rather than files and are skipped, and each name kept costs one memberinfo call.
        for (String name : text(directory, "viewsandbox", "--recurse", "--filter=changed", "--fields=name").split("\r?\n"))
            if (!name.trim().isEmpty() && !name.trim().endsWith(PROJECT_FILE))
                result.add(getLocalCheckout(new File(directory, name.trim()), monitor));
        return result;
    }

    /** The connection user's open change packages. */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmChangelist> result = new ArrayList<IScmChangelist>();
        for (String line : text(null, "viewcps", "--fields=id,state").split("\r?\n")) {
            // Each line is split at whitespace into the id and the state, and only lines whose
            // second word is Open, in any case, are kept.
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 1 && fields[1].equalsIgnoreCase("Open"))
                result.add(getChangelist(fields[0], monitor));
        }
        return result.toArray(new IScmChangelist[0]);
    }

    /**
     * @param versionSpec a member's path (its project's folder and its name) and a revision
     * @return null when the project has no such revision of the member
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        String path = versionSpec.get(0);
        // Everything up to the last slash is the project folder. With no slash, lastIndexOf gives
        // -1, so the project is plain project.pj and the member is the whole path; "a/b/c.txt"
        // gives project "a/b/project.pj" and member "c.txt".
        int slash = path.lastIndexOf('/');
        ScmVersion version = projectVersion(path.substring(0, slash + 1) + PROJECT_FILE, path.substring(slash + 1), versionSpec.get(1), false);
        try {
            // The content is read here only to test that the revision exists; the result is
            // discarded, and a later getContent reads it again.
            version.getContent(monitor);
        } catch (ScmCommunicationException e) {
            // A cause means si could not be run, so it is rethrown; an error exit from si itself
            // means no such revision, which gives null.
            if (e.getCause() != null)
                throw e;
            return null;
        }
        return version;
    }

    /**
     * The change package as "si viewcp" tells it: a header line (id, user, state, date, summary)
     * and a line per entry (type, member, revision, project); a "Drop" entry removes its member.
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // Tabs separate the fields and each item has its own line. In the header, field 3 is the
        // closed date and field 4 the creation date.
        String[] lines = text(null, "viewcp", "--headerFormat={id}\\t{user}\\t{state}\\t{closeddate}\\t{creationdate}\\t{summary}\\n",
                "--format={type}\\t{member}\\t{revision}\\t{project}\\n", id).split("\r?\n");
        // The limit of 6 keeps any tabs in the summary, the last field, inside that field.
        String[] header = lines[0].split("\t", 6);
        if (header.length < 6)
            throw new ScmCommunicationException("si viewcp " + id + " gave no change package");
        // Only a package in the Open state counts as pending.
        boolean pending = header[2].equalsIgnoreCase("Open");
        List<IScmVersion> versions = new ArrayList<IScmVersion>();
        for (int i = 1; i < lines.length; i++) {
            String[] entry = lines[i].split("\t");
            // Lines with fewer than 4 fields, such as blank lines, are skipped.
            if (entry.length >= 4)
                versions.add(projectVersion(entry[3], entry[1], entry[2], entry[0].startsWith("Drop")));
        }
        // An empty closed date falls back to the creation date.
        String date = StringUtils.defaultIfEmpty(header[3].trim(), header[4]);
        return new ScmChangelist(this, header[0], header[1], ScmCommand.parseDate(date), header[5], pending, versions,
                Collections.<IScmLocalCheckout>emptyList());
    }

    @Override
    public IScmSystem getScmSystem() {
        return MksSystem.INSTANCE;
    }
}
