/*
 * Wraps either a committed revision, built from log data with its author, date, message and
 * changed files, or a pending working-copy changelist, built from its local files, behind both the
 * changelist and the commit-info views. The pending flag decides what getCommitInfo returns and
 * how compareTo orders instances. The version and checkout lists are kept and returned as passed
 * in or built here. The repository given at construction doubles as the client configuration.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A committed revision, or an svn changelist pending in a working copy.
 */
final class SubversionChangelist implements IScmChangelist, IScmCommitInfo {
    private final SubversionRepository repository;
    private final String id;
    /**
     * True only for the working-copy constructor; it decides commit-info availability and sort
     * order.
     */
    private final boolean pending;
    private final String author;
    private final Date date;
    private final String comment;
    private final List<IScmVersion> versions;
    private final List<IScmLocalCheckout> checkouts;

    /** A committed revision. */
    SubversionChangelist(SubversionRepository repository, String revision, String author, Date date, String comment, List<IScmVersion> versions) {
        this.repository = repository;
        this.id = revision;
        this.pending = false;
        this.author = author;
        this.date = date;
        this.comment = comment;
        this.versions = versions;
        this.checkouts = Collections.emptyList();
    }

    /** A pending changelist: its files and the versions they were checked out from. */
    SubversionChangelist(SubversionRepository repository, String name, List<IScmLocalCheckout> checkouts) {
        this.repository = repository;
        this.id = name;
        this.pending = true;
        this.author = null;
        this.date = null;
        this.comment = "";
        this.checkouts = checkouts;
        // A pending changelist's versions are the base versions of its checkouts; files with no
        // base version (added or unversioned) are skipped, so this list can be shorter than
        // checkouts.
        this.versions = new ArrayList<IScmVersion>();
        for (IScmLocalCheckout checkout : checkouts)
            if (checkout.getBaseVersion() != null)
                versions.add(checkout.getBaseVersion());
    }

    /** Revisions by number, pending changelists by name after them. */
    @Override
    public int compareTo(Object o) {
        // The cast is unchecked, so comparing with anything other than a SubversionChangelist
        // throws ClassCastException.
        SubversionChangelist other = (SubversionChangelist) o;
        // Every committed revision sorts before every pending changelist; within each group,
        // committed ids are parsed as long, so "9" sorts before "10" instead of after it as text
        // would.
        if (pending != other.pending)
            return pending ? 1 : -1;
        return pending ? id.compareTo(other.id) : Long.compare(Long.parseLong(id), Long.parseLong(other.id));
    }

    @Override
    public IScmClientConfiguration getClientConfiguration() {
        return repository;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public IScmCommitInfo getCommitInfo() {
        // A pending changelist has no author or date, so it offers no commit info.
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
        // Both a revision and an svn changelist are handled as one atomic change.
        return true;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    /**
     * Whoever reaches the repository with the configured account reads what that account may read;
     * svn keeps no per-user rights the client could ask about (see
     * {@link SubversionSystem#supportsCheckingAccessPermission()}).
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
        return checkouts;
    }

    @Override
    public List<String> getChangelistLog() {
        // Splits the message on LF or CRLF; an empty comment, which every pending changelist has,
        // gives a list holding one empty string.
        return Arrays.asList(comment.split("\r?\n"));
    }
}
