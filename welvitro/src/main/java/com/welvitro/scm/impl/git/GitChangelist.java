/*
 * Represents one git commit, built by GitRepository.getChangelist; it is always committed and
 * never pending. Its files are not stored. getVersions asks git for them through the repository on
 * every call, and each file becomes a version at this commit id.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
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
 * One commit.
 */
final class GitChangelist implements IScmChangelist, IScmCommitInfo {
    private final GitRepository repository;
    private final String id;
    private final String author;
    private final Date date;
    private final String comment;

    GitChangelist(GitRepository repository, String id, String author, long epochSeconds, String comment) {
        this.repository = repository;
        this.id = id;
        this.author = author;
        // git gives seconds since the epoch and Date wants milliseconds, so 90 becomes 90000.
        this.date = new Date(epochSeconds * 1000L);
        this.comment = comment;
    }

    /** Older commits first; commits of the same second by id. */
    @Override
    public int compareTo(Object o) {
        GitChangelist other = (GitChangelist) o;
        int c = date.compareTo(other.date);
        // Ids break ties, so two different commits made in the same second never compare as equal.
        return c != 0 ? c : id.compareTo(other.id);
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
        return this;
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
        return false;
    }

    /**
     * Git grants read access to a repository as a whole, so whoever reaches the repository may read
     * each of its commits; there is nothing further to check.
     */
    @Override
    public void checkAccessPermission(String user, IProgressMonitor monitor) {
    }

    /**
     * The files the commit adds, changes or deletes, compared with its first parent (a rename is a
     * deletion and an addition).
     */
    @Override
    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        // --root lists a root commit's files as additions, and --diff-merges=first-parent compares
        // a merge with its first parent only. --no-commit-id drops the id line, and -z separates
        // statuses and paths with NUL so paths come unquoted.
        String[] fields = GitRepository.text(repository.run("diff-tree", "--no-commit-id", "-r", "--root", "--diff-merges=first-parent", "-z", "--name-status", id)).split("\0");
        List<IScmVersion> result = new ArrayList<IScmVersion>();
        // Fields alternate status and path: "M\0a.txt\0D\0b.txt\0" gives a.txt and a deleted
        // b.txt. Empty output splits into one empty field and adds nothing.
        for (int i = 0; i + 1 < fields.length; i += 2)
            result.add(new GitVersion(repository, fields[i + 1], id, fields[i].startsWith("D")));
        return result;
    }

    /** A commit has no local files. */
    @Override
    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) {
        return Collections.emptyList();
    }

    @Override
    public List<String> getChangelistLog() {
        // Gives one entry per LF or CRLF line of the message.
        return Arrays.asList(comment.split("\r?\n"));
    }
}
