/*
 * Runs the p4 client as external processes for one server and user, and turns its output into the
 * types the rest of the program uses. execute is the process layer, and runRaw adds the port, the
 * user and a one-time login. run adds -ztag and parses the tagged records into ordered maps, and
 * runOrNone turns p4 errors into an empty result. The IScmClientConfiguration methods build
 * versions, checkouts and changelists from those records. The loggedIn flag is the only state that
 * changes after construction.
 */
package com.welvitro.scm.impl.perforce;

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
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One Perforce server, reached by running p4 as the configured user; the workspace is the one p4
 * finds for the current folder (P4CLIENT, P4CONFIG).
 */
final class PerforceServer implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(PerforceServer.class);

    private final String exe;
    private final String port;
    private final String user;
    private final String password;
    /** Whether "p4 login" has given this user a ticket. */
    private boolean loggedIn;

    PerforceServer(String exe, String port, String user, String password) {
        // A null, empty or blank executable falls back to p4. The port must not be null, because
        // every command line carries it after -p.
        this.exe = StringUtils.defaultIfEmpty(StringUtils.trim(exe), "p4");
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Runs the command; the input (may be null) goes to its standard input.
     * @return its standard output
     * @throws ScmCommunicationException when it can't be started or exits with an error (then with
     * no cause)
     */
    static byte[] execute(List<String> command, String input, String what) throws ScmCommunicationException {
        try {
            // The command list is started directly, without a shell, so arguments need no quoting.
            Process process = new ProcessBuilder(command).start();
            // Standard input is written and closed before any output is read, so p4 login sees the
            // password and then end of input. A command given no input sees end of input at once.
            try (OutputStream in = process.getOutputStream()) {
                if (input != null)
                    in.write(input.getBytes(StandardCharsets.UTF_8));
            }
            // Standard error is drained on another thread while standard output is read here, so a
            // process that fills one pipe can't block waiting on the other.
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            byte[] out = IOUtils.toByteArray(process.getInputStream());
            int exit = process.waitFor();
            String errors = text(err.join()).trim();
            // Any text on standard error counts as failure, even with exit code 0. These
            // exceptions carry no cause, and runOrNone relies on that to tell p4 errors apart from
            // failures to run.
            if (exit != 0 || !errors.isEmpty())
                throw new ScmCommunicationException(what + " failed (exit " + exit + "): " + errors);
            return out;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run " + command.get(0) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted while running " + command.get(0), e);
        }
    }

    private static byte[] readAll(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // A read failure on standard error comes back as text, so it lands in the error
            // message and makes execute fail.
            return e.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    static String text(byte[] bytes) {
        // All p4 output is decoded as UTF-8.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Runs p4 on the server with the arguments; with a password, a "p4 login" (the password on its
     * standard input) comes first, once.
     * @return its raw standard output
     */
    byte[] runRaw(String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>();
        command.add(exe);
        command.add("-p");
        command.add(port);
        // The user flags are left out when no user was configured.
        if (user != null) {
            command.add("-u");
            command.add(user);
        }
        // Login happens at most once per instance, and only with a non-empty password. If it
        // fails, execute throws before loggedIn is set, so the next call tries again.
        if (StringUtils.isNotEmpty(password) && !loggedIn) {
            execute(login(), password + "\n", "p4 login");
            loggedIn = true;
        }
        command.addAll(Arrays.asList(args));
        // args must not be empty, because its first element names the command in error messages.
        return execute(command, null, "p4 " + args[0]);
    }

    private List<String> login() {
        // The login command repeats the port and user but carries none of the caller's arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(exe, "-p", port));
        if (user != null)
            command.addAll(Arrays.asList("-u", user));
        command.add("login");
        return command;
    }

    /**
     * Runs p4 with tagged output.
     * @return its records: the fields of each ("... name value"), in order
     */
    List<Map<String, String>> run(String... args) throws ScmCommunicationException {
        List<String> tagged = new ArrayList<String>();
        tagged.add("-ztag");
        tagged.addAll(Arrays.asList(args));
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        Map<String, String> record = null;
        String last = null;
        // blank counts the empty lines since the last field or continuation line, so they can be
        // put back inside a value of several lines.
        int blank = 0;
        for (String line : text(runRaw(tagged.toArray(new String[0]))).split("\r?\n")) {
            if (line.startsWith("... ")) {
                // For example, "... depotFile //a/b.c" gives the name depotFile and the value
                // //a/b.c; "... desc" with nothing after the name gives an empty value.
                int space = line.indexOf(' ', 4);
                String name = space < 0 ? line.substring(4) : line.substring(4, space);
                // a record ends with a blank line, but so may a value (a description): the next
                // record begins where a field of the record comes again
                if (record == null || blank > 0 && record.containsKey(name)) {
                    // For example, fields change and desc, then a blank line, then change again:
                    // the second change starts a new map. A field repeated with no blank line
                    // before it only overwrites the earlier value.
                    record = new LinkedHashMap<String, String>();
                    records.add(record);
                }
                last = name;
                record.put(last, space < 0 ? "" : line.substring(space + 1));
                blank = 0;
            } else if (line.isEmpty()) {
                blank++;
            } else if (record != null && last != null) {
                // a value of several lines (a description), with its blank lines
                record.put(last, record.get(last) + StringUtils.repeat("\n", blank + 1) + line);
                blank = 0;
            }
        }
        return records;
    }

    /** The records, or none when p4 reports an error (no such file, no such change...). */
    List<Map<String, String>> runOrNone(String... args) throws ScmCommunicationException {
        try {
            return run(args);
        } catch (ScmCommunicationException e) {
            // Only failures with no cause, where p4 ran and reported an error, become an empty
            // list; failures to start and interruptions are rethrown.
            if (e.getCause() != null)
                throw e;
            return Collections.emptyList();
        }
    }

    /** The field of the first record; null when there is none. */
    String field(List<Map<String, String>> records, String name) {
        // This is also null when the first record lacks the field.
        return records.isEmpty() ? null : records.get(0).get(name);
    }

    @Override
    public String getDisplayableConfiguration() {
        return "Perforce server " + port + (user == null ? "" : " as " + user);
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) {
        // The server is identified by its port alone, whatever checkout, version or change is
        // asked about.
        return ScmConnectionParameters.fromList(Collections.singletonList(port));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        Map<String, String> info = run("info").get(0);
        // Fields missing from the info record print as null.
        String status = "Perforce server " + info.get("serverAddress") + " (" + info.get("serverVersion") + "); user " + info.get("userName");
        log.info(status);
        monitor.subTask(status);
    }

    @Override
    public String getUserName() {
        if (user != null)
            return user;
        // Without a configured user, this is the name the server reports; any failure to ask gives
        // null rather than an exception.
        try {
            return field(run("info"), "userName");
        } catch (ScmCommunicationException e) {
            return null;
        }
    }

    /** The version the record's file was synced or opened at; null for a file added. */
    IScmVersion haveVersion(Map<String, String> record) {
        // The record has no haveRev for a file that has been added but not yet submitted. The
        // version built here is always marked as not deleted.
        String have = record.get("haveRev");
        return have == null ? null : new PerforceVersion(this, record.get("depotFile"), "#" + have, false, null);
    }

    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        // A path p4 knows nothing about gives a checkout with no version rather than an error.
        List<Map<String, String>> records = runOrNone("fstat", path.getAbsolutePath());
        return new ScmLocalCheckout(path, records.isEmpty() ? null : haveVersion(records.get(0)));
    }

    /**
     * @param versionSpec the depot path and a revision ("3" or "#3")
     * @return null when the depot has no such revision
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // Both "3" and "#3" become 3, so the lookup is path#3; an unknown path or revision gives
        // null through runOrNone.
        String revision = StringUtils.removeStart(versionSpec.get(1), "#");
        List<Map<String, String>> records = runOrNone("files", versionSpec.get(0) + "#" + revision);
        if (records.isEmpty())
            return null;
        Map<String, String> file = records.get(0);
        // The path and revision come from the files record, not from the spec.
        return new PerforceVersion(this, file.get("depotFile"), "#" + file.get("rev"), file.get("action").contains("delete"), null);
    }

    /** The files opened in the workspace below the directory. */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        // The directory plus "..." asks p4 for every file below it at any depth, and -Ro keeps
        // only the opened ones.
        return checkouts(runOrNone("fstat", "-Ro", new File(directory, "...").getAbsolutePath()));
    }

    List<IScmLocalCheckout> checkouts(List<Map<String, String>> records) {
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        for (Map<String, String> record : records)
            result.add(new ScmLocalCheckout(new File(record.get("clientFile")), haveVersion(record)));
        return result;
    }

    /** The workspace's pending changes. */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        // A missing client name, or *unknown*, means no workspace was found, so there are no
        // pending changes to list.
        String client = field(run("info"), "clientName");
        if (client == null || client.equals("*unknown*"))
            return new IScmChangelist[0];
        List<IScmChangelist> result = new ArrayList<IScmChangelist>();
        for (Map<String, String> change : run("changes", "-s", "pending", "-c", client))
            result.add(getChangelist(change.get("change"), monitor));
        return result.toArray(new IScmChangelist[0]);
    }

    /**
     * @throws ScmCommunicationException when the server has no such change
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // In this library isNumeric is true for an empty string, so emptiness is tested
        // separately; a null id fails the first test and is reported as null.
        if (!StringUtils.isNumeric(id) || id.isEmpty())
            throw new ScmCommunicationException("Not a Perforce change number: " + id);
        // This first describe only settles the status; for a pending change it is run again with
        // -S, and this result is dropped.
        Map<String, String> described = run("describe", "-s", id).get(0);
        // a pending change's files are the ones shelved in it ("-S"), not the ones opened in a workspace
        return new PerforceChangelist(this, "pending".equals(described.get("status")) ? run("describe", "-s", "-S", id).get(0) : described);
    }

    @Override
    public IScmSystem getScmSystem() {
        return PerforceSystem.INSTANCE;
    }
}
