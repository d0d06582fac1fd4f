/*
 * Holds one numbered change, parsed from the tagged describe record that
 * PerforceServer.getChangelist passes in. The constructor turns the header fields and the numbered
 * file fields (depotFile0, action0, rev0 and so on) into PerforceVersion objects, and nothing
 * changes afterwards. A submitted change serves as its own commit info; a pending one has none,
 * but it can list its workspace files through fstat. Access checks and the checkout lookup both go
 * back to the same server.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A numbered change, as "p4 describe -s" tells it: submitted, or pending in a workspace.
 */
final class PerforceChangelist implements IScmChangelist, IScmCommitInfo {
    private final PerforceServer server;
    private final String id;
    private final String author;
    private final Date date;
    private final String comment;
    private final boolean pending;
    private final List<IScmVersion> versions = new ArrayList<IScmVersion>();

    PerforceChangelist(PerforceServer server, Map<String, String> described) {
        this.server = server;
        // The keys come from describe's tagged output. A missing time field makes parseLong throw
        // NumberFormatException, so the record must describe an existing change.
        this.id = described.get("change");
        this.author = described.get("user");
        // time is in seconds since the epoch; for example, a time of 90 becomes 90000 ms.
        this.date = new Date(Long.parseLong(described.get("time")) * 1000L);
        this.comment = described.containsKey("desc") ? described.get("desc").trim() : "";
        this.pending = "pending".equals(described.get("status"));
        // File fields are numbered from 0 and the loop stops at the first missing index, so a
        // change with no files gets an empty list.
        for (int i = 0; described.containsKey("depotFile" + i); i++) {
            // a pending change's file is read as shelved in it, compared with the revision it was opened at
            String action = described.get("action" + i);
            String revision = pending ? "@=" + id : "#" + described.get("rev" + i);
            // A shelved file keeps its opened-at revision as the base for getPreviousVersion,
            // except for add and branch, which get null. For example, pending change 12 with rev0
            // 5 and action edit gives "@=12" with opened 5. A submitted file with rev0 5 gives
            // "#5" with opened null.
            versions.add(new PerforceVersion(server, described.get("depotFile" + i), revision, action.contains("delete"),
                    pending && !action.contains("add") && !action.equals("branch") ? described.get("rev" + i) : null));
        }
    }

    /** By number. */
    @Override
    public int compareTo(Object o) {
        // Both ids must be numeric, and comparing with anything but a PerforceChangelist throws
        // ClassCastException.
        return Long.compare(Long.parseLong(id), Long.parseLong(((PerforceChangelist) o).id));
    }

    @Override
    public IScmClientConfiguration getClientConfiguration() {
        return server;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public IScmCommitInfo getCommitInfo() {
        // Null tells callers that a pending change has no commit info yet.
        return pending ? null : this;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public boolean isAtomic() {
        return true;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    /**
     * The user must be able to read every file of the change ("p4 protects -m" on the server, for
     * any host).
     */
    @Override
    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException, ScmAccessControlException {
        for (IScmVersion version : versions) {
            // permMax is the highest level in the first record; an empty result gives null, which
            // isReadingLevel rejects. The first unreadable file ends the check.
            String level = server.field(server.run("protects", "-m", "-u", user, version.getScmPath()), "permMax");
            if (!PerforceSystem.isReadingLevel(level))
                throw new ScmAccessControlException("Perforce denies " + user + " read access to " + version.getScmPath());
        }
    }

    /** The revisions the change submits; for a pending change, its files as shelved in it. */
    @Override
    public List<IScmVersion> getVersions(IProgressMonitor monitor) {
        return versions;
    }

    /** A pending change's files in the workspace; none for a submitted change. */
    @Override
    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
        if (!pending)
            return Collections.emptyList();
        // -Ro keeps only opened files and -e only those in this change. A p4 error, such as no
        // matching files, gives an empty list rather than an exception.
        return server.checkouts(server.runOrNone("fstat", "-Ro", "-e", id, "//..."));
    }

    @Override
    public List<String> getChangelistLog() {
        // Lines split on both LF and CRLF; an empty description gives a single empty line.
        return Arrays.asList(comment.split("\r?\n"));
    }
}
