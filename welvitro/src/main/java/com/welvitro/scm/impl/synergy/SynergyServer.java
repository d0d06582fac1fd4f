/*
 * Answers the client-configuration queries for one Synergy database by running ccm through
 * ScmCommand. Each public call opens a Session, runs ccm ls or ccm query in it, and stops it on
 * close. Query output is parsed as lines of "|"-separated fields in the order of the format
 * string. Versions handed out fetch their content later through run, which opens a session for
 * each cat. Tasks serve as changelists: getLocalChangelists finds assigned tasks and builds each
 * one through getChangelist, which opens a session per task.
 */
package com.welvitro.scm.impl.synergy;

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
 * One Synergy database; each call runs its ccm commands in a session of its own ("ccm start",
 * the commands with that session's CCM_ADDR, "ccm stop").
 */
final class SynergyServer implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(SynergyServer.class);

    /** The fields of a query's lines. */
    private static final String SEPARATOR = "|";

    private final String exe;
    private final String server;
    private final String database;
    private final String user;
    /**
     * Passed to ccm start on its command line for every session.
     */
    private final String password;

    SynergyServer(String exe, String server, String database, String user, String password) {
        this.exe = exe;
        this.server = server;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    /**
     * A ccm session; closing it stops it.
     */
    private final class Session implements AutoCloseable {
        /**
         * The session's CCM_ADDR as printed by ccm start.
         */
        private final String address;

        Session() throws ScmCommunicationException {
            // The trimmed output of ccm start is kept as the address; when start fails the
            // constructor throws, so try-with-resources never calls close and no stop runs.
            address = ScmCommand.text(ScmCommand.run(Arrays.asList(exe, "start", "-nogui", "-m", "-q", "-s", server, "-d", database, "-n", user, "-pw", password),
                    null, null, null)).trim();
        }

        byte[] run(File folder, String... args) throws ScmCommunicationException {
            List<String> command = new ArrayList<String>(args.length + 1);
            command.add(exe);
            command.addAll(Arrays.asList(args));
            // Setting CCM_ADDR in the child's environment sends the command to this session
            // instead of starting another.
            return ScmCommand.run(command, folder, Collections.singletonMap("CCM_ADDR", address), null);
        }

        /** The lines of a query's unnumbered output, split into the format's fields. */
        List<String[]> query(String format, String query) throws ScmCommunicationException {
            List<String[]> rows = new ArrayList<String[]>();
            String output;
            try {
                // -u drops the row numbers, so each line holds only the format's fields.
                output = ScmCommand.text(run(null, "query", "-u", "-f", format, query));
            } catch (ScmCommunicationException e) {
                // ccm query fails when nothing matches
                if (e.getCause() != null)
                    throw e;
                return rows;
            }
            for (String line : output.split("\r?\n"))
                if (!line.trim().isEmpty())
                    rows.add(StringUtils.splitByWholeSeparatorPreserveAllTokens(line.trim(), SEPARATOR));
            return rows;
        }

        @Override
        public void close() throws ScmCommunicationException {
            // Runs even when the body threw; a failure here is then added to that exception as
            // suppressed, or thrown when the body succeeded.
            run(null, "stop");
        }
    }

    /** Runs one ccm command in a session of its own. */
    byte[] run(File folder, String... args) throws ScmCommunicationException {
        // Each command pays for its own start and stop; the content suppliers built in version()
        // go through here for cat.
        try (Session session = new Session()) {
            return session.run(folder, args);
        }
    }

    /** A text for a query's quotes; null when it can't be written in them. */
    private static String quoted(String value) {
        // Values containing a single quote are refused, not escaped, e.g. "a'b" gives null, which
        // callers treat as no match.
        return value == null || value.contains("'") ? null : "'" + value + "'";
    }

    @Override
    public String getDisplayableConfiguration() {
        return "Synergy database " + database + " on " + server + " as " + user;
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) {
        return ScmConnectionParameters.fromList(Arrays.asList(server, database));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        // Multi-line status output is flattened into one line, each line break with its
        // surrounding blanks becoming "; ".
        String status = "Synergy: " + ScmCommand.text(run(null, "status")).trim().replaceAll("\\s*\\r?\\n\\s*", "; ");
        log.info(status);
        monitor.subTask(status);
    }

    @Override
    public String getUserName() {
        return user;
    }

    private ScmVersion version(String name, String version, String objectName) {
        // Content is fetched lazily in a new session when asked for, after the session that found
        // the object has been closed.
        return new ScmVersion(name, version, false, v -> run(null, "cat", objectName));
    }

    /** The version a work-area object started from: itself, or its predecessor while it is being worked on. */
    private IScmVersion baseVersion(Session session, String objectName, String status) throws ScmCommunicationException {
        if (!status.equals("working"))
            return version(StringUtils.substringBefore(objectName, "~"), StringUtils.substringBetween(objectName, "~", ":"), objectName);
        String quoted = quoted(objectName);
        List<String[]> predecessors = quoted == null ? Collections.<String[]>emptyList()
                : session.query("%name|%version|%objectname", "is_predecessor_of(" + quoted + ")");
        return predecessors.isEmpty() ? null : version(predecessors.get(0)[0], predecessors.get(0)[1], predecessors.get(0)[2]);
    }

    /** The object the work area has for the file ("ccm ls"); none for a file that is no object. */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        try (Session session = new Session()) {
            String[] object;
            try {
                // Runs in the file's parent folder; a ccm failure without a cause is read as "no
                // object" and gives no base version, while others are rethrown.
                object = ScmCommand.text(session.run(path.getAbsoluteFile().getParentFile(), "ls", "-f", "%objectname|%status", path.getAbsolutePath()))
                        .trim().split("\\|");
            } catch (ScmCommunicationException e) {
                if (e.getCause() != null)
                    throw e;
                return new ScmLocalCheckout(path, null);
            }
            // Output with fewer than two fields gives no base version.
            return new ScmLocalCheckout(path, object.length < 2 ? null : baseVersion(session, object[0], object[1]));
        }
    }

    /** The objects being worked on in the work area below the directory. */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        try (Session session = new Session()) {
            modified(session, directory, result);
        }
        return result;
    }

    private void modified(Session session, File directory, List<IScmLocalCheckout> result) throws ScmCommunicationException {
        // Recurses into dir and project entries within the same session and collects only files in
        // working status; lines with fewer than four fields are skipped.
        for (String line : ScmCommand.text(session.run(directory, "ls", "-f", "%name|%objectname|%status|%cvtype", directory.getAbsolutePath())).split("\r?\n")) {
            String[] fields = line.trim().split("\\|");
            if (fields.length < 4)
                continue;
            // Names from ls are taken relative to the directory being listed.
            File file = new File(directory, fields[0]);
            if (fields[3].equals("dir") || fields[3].equals("project"))
                modified(session, file, result);
            else if (fields[2].equals("working"))
                result.add(new ScmLocalCheckout(file, baseVersion(session, fields[1], fields[2])));
        }
    }

    /** The user's assigned tasks. */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmChangelist> result = new ArrayList<IScmChangelist>();
        String resolver = quoted(user);
        // A user name containing a quote can't go into the query, so no tasks are returned.
        if (resolver == null)
            return new IScmChangelist[0];
        List<String[]> tasks;
        try (Session session = new Session()) {
            tasks = session.query("%task_number", "cvtype='task' and status='task_assigned' and resolver=" + resolver);
        }
        for (String[] task : tasks)
            result.add(getChangelist(task[0], monitor));
        return result.toArray(new IScmChangelist[0]);
    }

    /**
     * @param versionSpec a file name and an object version
     * @return null when there is no such object
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        String name = quoted(versionSpec.get(0));
        String version = quoted(versionSpec.get(1));
        if (name == null || version == null)
            return null;
        List<String[]> objects;
        try (Session session = new Session()) {
            objects = session.query("%objectname", "name=" + name + " and version=" + version + " and not cvtype='dir'");
        }
        return objects.isEmpty() ? null : version(versionSpec.get(0), versionSpec.get(1), objects.get(0)[0]);
    }

    /**
     * The task ("12" or "database#12") and its objects; pending while it is assigned, its date the
     * completion date (the creation date before).
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // Keeps the text after the last "#", so "db#12" and "12" both give "12"; a null or blank
        // id gives "", which the isEmpty check rejects, since isNumeric accepts it.
        String number = StringUtils.substringAfterLast("#" + StringUtils.trimToEmpty(id), "#");
        if (!StringUtils.isNumeric(number) || number.isEmpty())
            throw new ScmCommunicationException("Not a Synergy task number: " + id);
        // The number is all digits here, so it is quoted directly without quoted().
        String task = "cvtype='task' and task_number='" + number + "'";
        try (Session session = new Session()) {
            List<String[]> tasks = session.query("%resolver|%status|%completion_date|%create_time|%task_synopsis", task);
            if (tasks.isEmpty())
                throw new ScmCommunicationException("The Synergy database " + database + " has no task " + number);
            String[] fields = tasks.get(0);
            // Any status other than completed counts as pending.
            boolean pending = !fields[1].equals("completed");
            List<IScmVersion> versions = new ArrayList<IScmVersion>();
            for (String[] object : session.query("%name|%version|%objectname|%cvtype", "is_associated_cv_of(" + task + ")"))
                if (!object[3].equals("dir") && !object[3].equals("project"))
                    versions.add(version(object[0], object[1], object[2]));
            // A pending task, or one whose completion date is blank or "<void>", takes its
            // creation time instead.
            String date = pending || StringUtils.isBlank(fields[2]) || fields[2].equals("<void>") ? fields[3] : fields[2];
            // The length check covers a line with fewer than the five fields asked for; the chosen
            // date is parsed with ccm's weekday-month-day-time-year pattern.
            return new ScmChangelist(this, number, fields[0], ScmCommand.parseDate(date, "EEE MMM dd HH:mm:ss yyyy"),
                    fields.length > 4 ? fields[4] : "", pending, versions, Collections.<IScmLocalCheckout>emptyList());
        }
    }

    @Override
    public IScmSystem getScmSystem() {
        return SynergySystem.INSTANCE;
    }
}
