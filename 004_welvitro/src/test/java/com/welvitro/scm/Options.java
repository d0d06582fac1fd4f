package com.welvitro.scm;

import com.welvitro.beans.IScmOptions;

/** Test settings: a git repository folder, everything else unset. */
class Options implements IScmOptions {
    private final String gitRepository;

    Options(String gitRepository) {
        this.gitRepository = gitRepository;
    }

    @Override
    public String getGitExe() { return null; }

    @Override
    public String getGitRepository() { return gitRepository; }

    @Override
    public String getSvnExe() { return null; }

    @Override
    public String getSvnUser() { return null; }

    @Override
    public String getSvnPasswd() { return null; }

    @Override
    public String getSvnRepoUrl() { return null; }
}
