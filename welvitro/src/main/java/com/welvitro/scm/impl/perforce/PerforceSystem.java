/*
 * Presents the p4 command line to the rest of the program as one shared instance. It gives
 * constant answers about labels and changelist support, and a factory that checks a
 * PerforceServer's connection before returning it. checkAccessPermission gets a level either from
 * an external script or from a server it builds itself. It tests that level against a fixed list,
 * which PerforceChangelist also uses through isReadingLevel.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Perforce, read through the p4 command line. Connection value A is the server's P4PORT; a
 * changelist is a numbered change, submitted or pending.
 */
public final class PerforceSystem implements IScmSystem, IScmConnectionParameterLabels {
    public static final PerforceSystem INSTANCE = new PerforceSystem();

    /** The access levels ("p4 protects -m") that let a user read a file's content. */
    private static final List<String> READING_LEVELS = Arrays.asList("read", "branch", "open", "write", "review", "admin", "owner", "super");

    private PerforceSystem() {
    }

    @Override
    public String getToken() {
        return "perforce";
    }

    @Override
    public String getName() {
        return "Perforce";
    }

    @Override
    public String formatChangelist(String changelistId) {
        // For example, 123 becomes @123, and null stays null.
        return changelistId == null ? null : "@" + changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    @Override
    public String getLabelA() { return "Server Port"; }

    @Override
    public String getLabelB() { return null; }

    @Override
    public String getLabelC() { return null; }

    @Override
    public String getLabelD() { return null; }

    @Override
    public String getLabelE() { return null; }

    /** The protections table says which paths a user may read from which hosts. */
    @Override
    public boolean supportsCheckingAccessPermission() {
        return true;
    }

    @Override
    public boolean supportsLocalAtomicChangelists() {
        return true;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * Reaches the server of the options' P4PORT as their user (with their password, asked for when
     * there is none).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        String port = StringUtils.trimToNull(options.getP4Port());
        if (port == null)
            throw new ScmConfigurationException("The Perforce server (P4PORT) is not set");
        String password = options.getP4Passwd();
        // A password is asked for only when a user is given and the options hold none. runRaw logs
        // in only with a non-empty password.
        if (StringUtils.isNotEmpty(options.getP4User()) && password == null)
            password = askUser.askUserPassword("Perforce password for " + options.getP4User());
        PerforceServer server = new PerforceServer(options.getP4Exe(), port, StringUtils.trimToNull(options.getP4User()), password);
        // Running info makes a wrong port, a failed login or a missing executable fail here,
        // before the server is returned.
        server.run("info");
        return server;
    }

    /**
     * Asks for the user's highest access level to the path from the host: the options' protects
     * script when one is set (run with user, host address and path, it prints the level as "p4
     * protects -m" does), else the server ("p4 protects -m", which needs super access). Reading
     * needs at least "read".
     */
    @Override
    public void checkAccessPermission(IScmOptions options, IAskUser askUser, String path, String user, InetAddress host,
            IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
        String level;
        String script = StringUtils.trimToNull(options.getP4ProtectsScript());
        if (script != null) {
            // The script's whole output is taken and trimmed below, so it should print only the
            // level. A non-zero exit, or any output on standard error, fails the check with
            // ScmCommunicationException.
            level = PerforceServer.text(PerforceServer.execute(Arrays.asList(script, user, host.getHostAddress(), path), null, script));
        } else {
            // Each check without a script builds a new server, which repeats the password prompt
            // and the info call.
            PerforceServer server = (PerforceServer) getClientConfiguration(options, askUser, monitor);
            // -h narrows the result to the requesting host's address. An empty result gives null,
            // which becomes the empty level below.
            level = server.field(server.run("protects", "-m", "-u", user, "-h", host.getHostAddress(), path), "permMax");
        }
        // For example, " Write\n" becomes write and passes; null becomes empty and fails, with no
        // level named in the message.
        level = StringUtils.trimToEmpty(level).toLowerCase(Locale.ROOT);
        if (!isReadingLevel(level))
            throw new ScmAccessControlException("Perforce denies " + user + " read access to " + path
                    + (level.isEmpty() ? "" : " (access level: " + level + ")"));
    }

    /** Whether the access level (as "p4 protects -m" names it) lets a user read content. */
    static boolean isReadingLevel(String level) {
        return READING_LEVELS.contains(StringUtils.trimToEmpty(level).toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return getName();
    }
}
