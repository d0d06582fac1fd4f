/*
 * Holds a changelist that a version-control command line reported, with every value fixed at
 * construction. The same object answers both as the changelist and, once committed, as its own
 * commit information. A pending one hands out no commit information but carries its local files.
 * Its versions and local files are returned as the very lists the constructor received, so callers
 * share them.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A changelist as a system's command line describes it: committed, or pending with its local files.
 */
public final class ScmChangelist implements IScmChangelist, IScmCommitInfo {
    private final IScmClientConfiguration configuration;
    private final String id;
    private final String author;
    private final Date date;
    private final String comment;
    /**
     * Decides whether the changelist counts as committed: getCommitInfo returns null while this is
     * true.
     */
    private final boolean pending;
    private final List<IScmVersion> versions;
    private final List<IScmLocalCheckout> localCheckouts;

    /**
     * @param versions the versions it commits; for a pending one, the versions its files started from
     * @param localCheckouts a pending changelist's local files as far as the system tells them; empty for a committed one
     */
    public ScmChangelist(IScmClientConfiguration configuration, String id, String author, Date date, String comment, boolean pending,
            List<IScmVersion> versions, List<IScmLocalCheckout> localCheckouts) {
        this.configuration = configuration;
        this.id = id;
        this.author = author;
        this.date = date;
        // A null comment becomes empty, and surrounding spaces and blank lines are removed, so
        // getComment never returns null.
        this.comment = StringUtils.defaultString(comment).trim();
        this.pending = pending;
        this.versions = versions;
        this.localCheckouts = localCheckouts;
    }

    /** Numbered changelists by number, others older first and then by id. */
    @Override
    public int compareTo(Object o) {
        ScmChangelist other = (ScmChangelist) o;
        // Commons Lang's isNumeric accepts the empty string, so the isEmpty checks keep
        // Long.parseLong from being handed one. Numbers compare by value: "42" comes before "100",
        // which string order would reverse.
        if (StringUtils.isNumeric(id) && StringUtils.isNumeric(other.id) && !id.isEmpty() && !other.id.isEmpty())
            return Long.compare(Long.parseLong(id), Long.parseLong(other.id));
        // Reached when either id is not all digits: the earlier date wins, and equal dates fall
        // back to the plain string order of the ids.
        int c = date.compareTo(other.date);
        return c != 0 ? c : id.compareTo(other.id);
    }

    @Override
    public IScmClientConfiguration getClientConfiguration() {
        return configuration;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public IScmCommitInfo getCommitInfo() {
        // A pending changelist reports no commit information even though it was given an author
        // and a date.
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
     * The systems that build these changelists grant read access with the account the server
     * reaches them with (their supportsCheckingAccessPermission is false); there is nothing further
     * to check per user.
     */
    @Override
    public void checkAccessPermission(String user, IProgressMonitor monitor) {
    }

    @Override
    public List<IScmVersion> getVersions(IProgressMonitor monitor) {
        return versions;
    }

    @Override
    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) {
        return localCheckouts;
    }

    @Override
    public List<String> getChangelistLog() {
        // Gives one entry per line, splitting on LF or CRLF; an empty comment gives a single empty
        // line.
        return Arrays.asList(comment.split("\r?\n"));
    }
}
