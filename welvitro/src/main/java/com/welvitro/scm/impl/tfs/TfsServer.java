/*
 * Wraps the tf command line for one collection: each query builds a tf command with the
 * collection, an optional login and -noprompt, runs it, and parses the text output. sections turns
 * tf's detailed "name : value" output into maps that getLocalCheckout and getVersion read.
 * getModifiedFiles feeds each file that tf status reports back through getLocalCheckout, while
 * getChangelist parses tf changeset itself. Every version is built by version(), whose contents
 * come from a tf print call.
 */
package com.welvitro.scm.impl.tfs;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One team project collection, reached by running tf with its URL and the configured login.
 */
final class TfsServer implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(TfsServer.class);

    private final String exe;
    private final String collection;
    /**
     * Null when no user is configured; runRaw then passes no -login, and getUserName falls back to
     * the user.name property.
     */
    private final String user;
    private final String password;

    TfsServer(String exe, String collection, String user, String password) {
        this.exe = exe;
        this.collection = collection;
        this.user = user;
        this.password = password;
    }

    /**
     * Runs tf with the arguments (in the folder, or the current one when null) on the collection,
     * never prompting.
     */
    String run(File folder, String... args) throws ScmCommunicationException {
        return ScmCommand.text(runRaw(folder, args));
    }

    /**
     * The collection, login and -noprompt options always follow the caller's arguments. A user
     * with a null password gives "-login:user," with an empty password.
     */
    private byte[] runRaw(File folder, String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>();
        command.add(exe);
        command.addAll(Arrays.asList(args));
        command.add("-collection:" + collection);
        if (user != null)
            command.add("-login:" + user + "," + StringUtils.defaultString(password));
        command.add("-noprompt");
        return ScmCommand.run(command, folder, null, null);
    }

    /**
     * The "name : value" lines of tf's detailed output, by section ("Local information",
     * "Server information"...; "" before the first) and name.
     */
    static Map<String, Map<String, String>> sections(String output) {
        // The "" section is put in first so that name/value lines before any header still land
        // somewhere; insertion order is kept.
        Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> section = new LinkedHashMap<String, String>();
        sections.put("", section);
        for (String line : output.split("\r?\n")) {
            // A header is an unindented line ending in a colon, e.g. "Local information:" becomes
            // section "Local information"; a repeated header replaces the earlier section.
            if (line.trim().endsWith(":") && !line.startsWith(" ")) {
                section = new LinkedHashMap<String, String>();
                sections.put(StringUtils.removeEnd(line.trim(), ":"), section);
            } else if (line.contains(":")) {
                // Splits at the first colon only, so "  Local path : C:\ws\a.txt" gives name
                // "Local path" and value "C:\ws\a.txt"; a repeated name keeps the last value.
                section.put(StringUtils.substringBefore(line, ":").trim(), StringUtils.substringAfter(line, ":").trim());
            }
        }
        return sections;
    }

    @Override
    public String getDisplayableConfiguration() {
        return "Team Foundation Server " + collection + (user == null ? "" : " as " + user);
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) {
        // Always the single collection value, matching the one label TfsSystem defines, whatever
        // checkout, version or changelist is passed.
        return ScmConnectionParameters.fromList(Collections.singletonList(collection));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        String workspaces = run(null, "workspaces").trim();
        // Each line break and the whitespace around it becomes "; ", e.g. "ws1 a\n  ws2 b" gives
        // "ws1 a; ws2 b"; empty output adds nothing after "reached".
        String status = "Team Foundation Server " + collection + " reached" + (workspaces.isEmpty() ? "" : ": " + workspaces.replaceAll("\\s*\\r?\\n\\s*", "; "));
        log.info(status);
        monitor.subTask(status);
    }

    /** The configured user; else tf works as the operating system's user. */
    @Override
    public String getUserName() {
        return user != null ? user : System.getProperty("user.name");
    }

    private ScmVersion version(String serverPath, String changeset, boolean deleted) {
        // The content lambda receives the version object and runs tf print with -version: plus
        // that version's name and its path, returning the raw bytes.
        return new ScmVersion(serverPath, changeset, deleted, v -> runRaw(null, "print", "-version:" + v.getScmVersionName(), v.getScmPath()));
    }

    /** The changeset the workspace has the file at ("tf properties"); none for a file added or not mapped. */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        Map<String, String> local;
        try {
            // tf runs in the file's own folder with the absolute path, and only the "Local
            // information" section is read.
            local = sections(run(path.getAbsoluteFile().getParentFile(), "properties", path.getAbsolutePath())).get("Local information");
        } catch (ScmCommunicationException e) {
            // A failure without a cause means the file has no version, not an error; an exception
            // that carries a cause is rethrown.
            if (e.getCause() != null)
                throw e;
            return new ScmLocalCheckout(path, null);
        }
        // A pending add (Change containing "add") or a missing Changeset gives a checkout with no
        // version; otherwise Changeset 12 becomes version "C12".
        if (local == null || StringUtils.defaultString(local.get("Change")).contains("add") || !StringUtils.isNumeric(local.get("Changeset")))
            return new ScmLocalCheckout(path, null);
        return new ScmLocalCheckout(path, version(local.get("Server path"), "C" + local.get("Changeset"), false));
    }

    /** The files with pending changes in the workspace below the directory. */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        // Takes the text after the first colon and then after "]". This drops the host tag but
        // keeps a drive letter's colon. Each file costs another tf properties call through
        // getLocalCheckout, so pending adds come back with no version.
        for (String line : run(directory, "status", "-recursive", "-format:detailed", directory.getAbsolutePath()).split("\r?\n")) {
            // "  Local item : [host] /path/file"
            if (StringUtils.substringBefore(line, ":").trim().equals("Local item"))
                result.add(getLocalCheckout(new File(StringUtils.substringAfter(StringUtils.substringAfter(line, ":"), "]").trim()), monitor));
        }
        return result;
    }

    /** Pending changes are not changelists here (see {@link TfsSystem#supportsLocalAtomicChangelists()}). */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
        return new IScmChangelist[0];
    }

    /**
     * @param versionSpec the server path ("$/project/file") and a changeset ("12" or "C12")
     * @return null when the path has no version at that changeset
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // Strips one leading "C" in any case and adds "C" back, so "12", "C12" and "c12" all give
        // "C12".
        String changeset = "C" + StringUtils.removeStartIgnoreCase(versionSpec.get(1), "C");
        Map<String, String> server;
        try {
            server = sections(run(null, "properties", "-version:" + changeset, versionSpec.get(0))).get("Server information");
        } catch (ScmCommunicationException e) {
            // Same rule as in getLocalCheckout: no cause gives null, a cause is rethrown.
            if (e.getCause() != null)
                throw e;
            return null;
        }
        if (server == null || !StringUtils.isNumeric(server.get("Changeset")))
            return null;
        // Deleted when Deletion ID is present and not "0"; a missing or empty value counts as "0".
        boolean deleted = !StringUtils.defaultIfEmpty(server.get("Deletion ID"), "0").equals("0");
        // The server path falls back to the requested one, and the changeset comes from tf's
        // output rather than from the request.
        return version(StringUtils.defaultIfEmpty(server.get("Server path"), versionSpec.get(0)), "C" + server.get("Changeset"), deleted);
    }

    /**
     * The changeset as "tf changeset" describes it: user, date, comment and the items with their
     * changes ("edit $/project/file").
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        String number = StringUtils.removeStartIgnoreCase(StringUtils.trimToEmpty(id), "C");
        // isNumeric accepts "", so the empty check is what rejects a blank or null id; "C12"
        // passes as "12", and "abc" throws.
        if (!StringUtils.isNumeric(number) || number.isEmpty())
            throw new ScmCommunicationException("Not a TFS changeset number: " + id);
        String author = null;
        String date = null;
        StringBuilder comment = new StringBuilder();
        List<IScmVersion> versions = new ArrayList<IScmVersion>();
        String part = "";
        for (String line : run(null, "changeset", number).split("\r?\n")) {
            String trimmed = line.trim();
            // An unindented line ending in a colon switches the part, e.g. "Comment:" or "Items:";
            // User and Date are read only before the first such line.
            if (!line.startsWith(" ") && trimmed.endsWith(":")) {
                part = trimmed;
            } else if (part.isEmpty() && trimmed.startsWith("User:")) {
                author = StringUtils.substringAfter(trimmed, ":").trim();
            } else if (part.isEmpty() && trimmed.startsWith("Date:")) {
                date = StringUtils.substringAfter(trimmed, ":").trim();
            } else if (part.equals("Comment:") && !trimmed.isEmpty()) {
                // Each non-blank comment line is trimmed and ends with a newline, so blank lines
                // and indentation are dropped.
                comment.append(trimmed).append('\n');
            } else if (part.equals("Items:") && trimmed.contains("$/")) {
                // The text before "$/" is the change kind: "edit $/p/a.txt" is not deleted,
                // "delete $/p/b.txt" is, and "undelete" is excluded although it contains "delete".
                String change = StringUtils.substringBefore(trimmed, "$/");
                boolean deleted = change.contains("delete") && !change.contains("undelete");
                versions.add(version("$/" + StringUtils.substringAfter(trimmed, "$/"), "C" + number, deleted));
            }
        }
        // A missing Date line fails the whole call rather than giving a changelist without a date.
        if (date == null)
            throw new ScmCommunicationException("tf changeset " + number + " gave no date");
        return new ScmChangelist(this, number, author, ScmCommand.parseDate(date), comment.toString(), false, versions,
                Collections.<IScmLocalCheckout>emptyList());
    }

    @Override
    public IScmSystem getScmSystem() {
        return TfsSystem.INSTANCE;
    }
}
