/*
 * Builds ScmOptions for the SCM tests from plain strings; the shorter constructors pass null for
 * the Subversion URL, user and password.
 */
package com.welvitro.scm;

import com.welvitro.beans.ScmOptions;

import java.io.File;

/** Test settings: a git repository folder or a Subversion URL and account, everything else unset. */
class Options extends ScmOptions {
    Options(String gitRepository) {
        this(gitRepository, null, null);
    }

    Options(String gitRepository, String svnRepoUrl, String svnUser) {
        this(gitRepository, svnRepoUrl, svnUser, null);
    }

    Options(String gitRepository, String svnRepoUrl, String svnUser, String svnPasswd) {
        // A null path stays null rather than becoming a File, so new Options(null) sets no git
        // repository.
        setGitRepository(gitRepository == null ? null : new File(gitRepository));
        setSvnRepoUrl(svnRepoUrl);
        setSvnUser(svnUser);
        setSvnPasswd(svnPasswd);
    }
}
