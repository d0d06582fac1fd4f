package com.welvitro.scm;

import com.welvitro.beans.IScmOptions;

/** Test settings: a git repository folder or a Subversion URL and account, everything else unset. */
class Options implements IScmOptions {
    private final String gitRepository;
    private final String svnRepoUrl;
    private final String svnUser;
    private final String svnPasswd;

    Options(String gitRepository) {
        this(gitRepository, null, null);
    }

    Options(String gitRepository, String svnRepoUrl, String svnUser) {
        this(gitRepository, svnRepoUrl, svnUser, null);
    }

    Options(String gitRepository, String svnRepoUrl, String svnUser, String svnPasswd) {
        this.gitRepository = gitRepository;
        this.svnRepoUrl = svnRepoUrl;
        this.svnUser = svnUser;
        this.svnPasswd = svnPasswd;
    }

    @Override
    public String getGitExe() { return null; }

    @Override
    public String getGitRepository() { return gitRepository; }

    @Override
    public String getSvnExe() { return null; }

    @Override
    public String getSvnUser() { return svnUser; }

    @Override
    public String getSvnPasswd() { return svnPasswd; }

    @Override
    public String getSvnRepoUrl() { return svnRepoUrl; }
}
