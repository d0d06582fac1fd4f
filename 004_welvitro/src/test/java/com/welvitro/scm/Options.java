package com.welvitro.scm;

import com.welvitro.beans.IScmOptions;

/** Test settings: a git repository folder or a Subversion URL and user, everything else unset. */
class Options implements IScmOptions {
    private final String gitRepository;
    private final String svnRepoUrl;
    private final String svnUser;

    Options(String gitRepository) {
        this(gitRepository, null, null);
    }

    Options(String gitRepository, String svnRepoUrl, String svnUser) {
        this.gitRepository = gitRepository;
        this.svnRepoUrl = svnRepoUrl;
        this.svnUser = svnUser;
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
    public String getSvnPasswd() { return null; }

    @Override
    public String getSvnRepoUrl() { return svnRepoUrl; }
}
