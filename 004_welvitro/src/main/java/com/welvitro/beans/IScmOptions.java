package com.welvitro.beans;

/**
 * The settings of one version-control configuration, as the back ends read them.
 */
public interface IScmOptions {
    /** The git executable; blank for "git" on the path. */
    public String getGitExe();

    /** The folder of the git repository the server reads. */
    public String getGitRepository();

    /** The svn executable; blank for "svn" on the path. */
    public String getSvnExe();

    public String getSvnUser();

    public String getSvnPasswd();

    public String getSvnRepoUrl();
}
