/*
 * A read-only view of one configuration's settings, implemented by ScmOptions. Getters are grouped
 * per system, matching the ScmAffinity groups on ScmOptions' setters. ScmOptions returns null for
 * any value that was never set or could not be restored from stored text.
 */
package com.welvitro.beans;

import java.io.File;

/**
 * The settings of one version-control configuration, as the back ends read them.
 */
public interface IScmOptions {
    /** The git executable; blank for "git" on the path. */
    public String getGitExe();

    /** The folder of the git repository the server reads. */
    public File getGitRepository();

    /** The svn executable; blank for "svn" on the path. */
    public String getSvnExe();

    /**
     * ScmOptions does not mark it required, so it may be null.
     */
    public String getSvnUser();

    /**
     * Plain text, as ScmOptions holds it.
     */
    public String getSvnPasswd();

    /**
     * ScmOptions allows up to 1000 characters for it instead of the default 255.
     */
    public String getSvnRepoUrl();

    /** The p4 executable; blank for "p4" on the path. */
    public String getP4Exe();

    /** The Perforce server, as host:port. */
    public String getP4Port();

    /**
     * Not marked required in ScmOptions, so null when unset.
     */
    public String getP4User();

    /**
     * Plain text, like the other passwords here.
     */
    public String getP4Passwd();

    /**
     * A program that tells a user's access level in place of the server (run with user, host
     * address and depot path, it prints the level as "p4 protects -m" does); blank to ask the server.
     */
    public String getP4ProtectsScript();

    /** The cleartool executable; blank for "cleartool" on the path. */
    public String getCleartoolExe();

    /** A folder inside the ClearCase view the server reads. */
    public File getClearcaseViewDirectory();

    /** Whether the snapshot view is updated before it is read. */
    public Boolean getClearcaseUpdateSnapshot();

    /** The RTC command line ("lscm" or "scm"); blank for "lscm" on the path. */
    public String getRtcExe();

    /** The repository URI of the RTC server. */
    public String getRtcRepositoryUri();

    /**
     * Neither getRtcUser nor getRtcPasswd is required in ScmOptions, so both may be null.
     */
    public String getRtcUser();

    public String getRtcPasswd();

    /** The name of the RtcSystem.IConfigFactory that builds this configuration's connections. */
    public String getRtcImpl();

    /** The hg executable; blank for "hg" on the path. */
    public String getHgExe();

    /** The folder of the Mercurial repository the server reads. */
    public File getHgRepository();

    /** The cvs executable; blank for "cvs" on the path. */
    public String getCvsExe();

    /** The repository as "cvs -d" takes it. */
    public String getCvsRoot();

    /** The accurev executable; blank for "accurev" on the path. */
    public String getAccurevExe();

    /** The AccuRev server, as host:port. */
    public String getAccurevServer();

    /** The depot whose transactions are read. */
    public String getAccurevDepot();

    /**
     * User and password are optional in ScmOptions and may be null.
     */
    public String getAccurevUser();

    public String getAccurevPasswd();

    /** The si executable; blank for "si" on the path. */
    public String getSiExe();

    /** The host of the Integrity server. */
    public String getMksHost();

    /** The port of the Integrity server; blank for the client's default. */
    public String getMksPort();

    /**
     * May be null, since ScmOptions does not require it.
     */
    public String getMksUser();

    public String getMksPasswd();

    /** The ccm executable; blank for "ccm" on the path. */
    public String getCcmExe();

    /** The URL of the Synergy server. */
    public String getSynergyServer();

    /** The path of the Synergy database. */
    public String getSynergyDatabase();

    /**
     * Optional in ScmOptions and so possibly null, like the password below.
     */
    public String getSynergyUser();

    public String getSynergyPasswd();

    /** The tf executable; blank for "tf" on the path. */
    public String getTfExe();

    /** The URL of the team project collection. */
    public String getTfsCollection();

    /**
     * Optional and possibly null, like getTfsPasswd.
     */
    public String getTfsUser();

    public String getTfsPasswd();
}
