package com.welvitro.beans;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * The settings of one version-control configuration, edited in the server's forms (each
 * property's ScmAffinity names the systems it belongs to) and stored as text.
 */
public class ScmOptions implements ISettableScmOptions, ValidateBean {
    private String gitExe;
    private File gitRepository;
    private String svnExe;
    private String svnRepoUrl;
    private String svnUser;
    private String svnPasswd;
    private String p4Exe;
    private String p4Port;
    private String p4User;
    private String p4Passwd;
    private String p4ProtectsScript;
    private String cleartoolExe;
    private File clearcaseViewDirectory;
    private Boolean clearcaseUpdateSnapshot;
    private String rtcExe;
    private String rtcRepositoryUri;
    private String rtcUser;
    private String rtcPasswd;
    private String rtcImpl;

    /**
     * The options as text: one "token=value" line (java.util.Properties) per property that has a
     * value.
     */
    public String toStoredText() {
        Properties stored = new Properties();
        for (ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties(ScmOptions.class)) {
            Object value = ValidateBeanUtils.get(property, this);
            if (value != null)
                stored.setProperty(property.token, value instanceof File ? ((File) value).getPath() : value.toString());
        }
        StringWriter text = new StringWriter();
        try {
            stored.store(text, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return text.toString();
    }

    /**
     * The options that toStoredText wrote; a property that is missing or no longer converts stays
     * unset.
     */
    public static ScmOptions fromStoredText(String text) {
        ScmOptions options = new ScmOptions();
        if (text == null)
            return options;
        Properties stored = new Properties();
        try {
            stored.load(new StringReader(text));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties(ScmOptions.class)) {
            String value = stored.getProperty(property.token);
            if (value == null)
                continue;
            try {
                ValidateBeanUtils.set(property, value, (ValidateBean) options);
            } catch (ValidateBeanConversionException e) {
                // stays unset
            }
        }
        return options;
    }

    @Override
    public String getGitExe() {
        return gitExe;
    }

    @Property(token = "git-exe", label = "Git Executable", description = "The git program; empty for git on the server's path.")
    @ScmAffinity("git")
    public void setGitExe(String gitExe) {
        this.gitExe = gitExe;
    }

    @Override
    public File getGitRepository() {
        return gitRepository;
    }

    @Property(token = "git-repository", label = "Repository Folder", description = "The folder of a clone of the repository on the server.", required = true)
    @ScmAffinity("git")
    public void setGitRepository(File gitRepository) {
        this.gitRepository = gitRepository;
    }

    @Override
    public String getSvnExe() {
        return svnExe;
    }

    @Property(token = "svn-exe", label = "Subversion Executable", description = "The svn program; empty for svn on the server's path.")
    @ScmAffinity("subversion")
    public void setSvnExe(String svnExe) {
        this.svnExe = svnExe;
    }

    @Override
    public String getSvnRepoUrl() {
        return svnRepoUrl;
    }

    @Property(token = "svn-repo-url", label = "Repository URL", maxLength = 1000)
    @ScmAffinity("subversion")
    public void setSvnRepoUrl(String svnRepoUrl) {
        this.svnRepoUrl = svnRepoUrl;
    }

    @Override
    public String getSvnUser() {
        return svnUser;
    }

    @Property(token = "svn-user", label = "Subversion User")
    @ScmAffinity("subversion")
    public void setSvnUser(String svnUser) {
        this.svnUser = svnUser;
    }

    @Override
    public String getSvnPasswd() {
        return svnPasswd;
    }

    @Property(token = "svn-passwd", label = "Subversion Password", password = true)
    @ScmAffinity("subversion")
    public void setSvnPasswd(String svnPasswd) {
        this.svnPasswd = svnPasswd;
    }

    @Override
    public String getP4Exe() {
        return p4Exe;
    }

    @Property(token = "p4-exe", label = "Perforce Executable", description = "The p4 program; empty for p4 on the server's path.")
    @ScmAffinity("perforce")
    public void setP4Exe(String p4Exe) {
        this.p4Exe = p4Exe;
    }

    @Override
    public String getP4Port() {
        return p4Port;
    }

    @Property(token = "p4port", label = "Perforce Server", description = "The server's P4PORT: serverName:portNumber.", required = true)
    @ScmAffinity("perforce")
    public void setP4Port(String p4Port) {
        this.p4Port = p4Port;
    }

    @Override
    public String getP4User() {
        return p4User;
    }

    @Property(token = "p4user", label = "Perforce User")
    @ScmAffinity("perforce")
    public void setP4User(String p4User) {
        this.p4User = p4User;
    }

    @Override
    public String getP4Passwd() {
        return p4Passwd;
    }

    @Property(token = "p4passwd", label = "Perforce Password", password = true)
    @ScmAffinity("perforce")
    public void setP4Passwd(String p4Passwd) {
        this.p4Passwd = p4Passwd;
    }

    @Override
    public String getP4ProtectsScript() {
        return p4ProtectsScript;
    }

    @Property(token = "p4-protects-script", label = "Protects Script", description = "A program run with the user, host address and depot path that prints the user's access level, as \"p4 protects -m\" does.")
    @ScmAffinity("perforce")
    public void setP4ProtectsScript(String p4ProtectsScript) {
        this.p4ProtectsScript = p4ProtectsScript;
    }

    @Override
    public String getCleartoolExe() {
        return cleartoolExe;
    }

    @Property(token = "cleartool-exe", label = "Cleartool Executable", description = "The cleartool program; empty for cleartool on the server's path.")
    @ScmAffinity("clearcase")
    public void setCleartoolExe(String cleartoolExe) {
        this.cleartoolExe = cleartoolExe;
    }

    @Override
    public File getClearcaseViewDirectory() {
        return clearcaseViewDirectory;
    }

    @Property(token = "clearcase-view-directory", label = "View Folder", description = "A folder inside the ClearCase view the server reads.", required = true)
    @ScmAffinity("clearcase")
    public void setClearcaseViewDirectory(File clearcaseViewDirectory) {
        this.clearcaseViewDirectory = clearcaseViewDirectory;
    }

    @Override
    public Boolean getClearcaseUpdateSnapshot() {
        return clearcaseUpdateSnapshot;
    }

    @Property(token = "clearcase-update-snapshot", label = "Update Snapshot View", description = "Update the snapshot view before reading it.")
    @ScmAffinity("clearcase")
    public void setClearcaseUpdateSnapshot(Boolean clearcaseUpdateSnapshot) {
        this.clearcaseUpdateSnapshot = clearcaseUpdateSnapshot;
    }

    @Override
    public String getRtcExe() {
        return rtcExe;
    }

    @Property(token = "rtc-exe", label = "RTC Command Line", description = "The lscm (or scm) program; empty for lscm on the server's path.")
    @ScmAffinity("rtc")
    public void setRtcExe(String rtcExe) {
        this.rtcExe = rtcExe;
    }

    @Override
    public String getRtcRepositoryUri() {
        return rtcRepositoryUri;
    }

    @Property(token = "rtc-repository", label = "Repository URI", maxLength = 1000)
    @ScmAffinity("rtc")
    public void setRtcRepositoryUri(String rtcRepositoryUri) {
        this.rtcRepositoryUri = rtcRepositoryUri;
    }

    @Override
    public String getRtcUser() {
        return rtcUser;
    }

    @Property(token = "rtc-user", label = "RTC User")
    @ScmAffinity("rtc")
    public void setRtcUser(String rtcUser) {
        this.rtcUser = rtcUser;
    }

    @Override
    public String getRtcPasswd() {
        return rtcPasswd;
    }

    @Property(token = "rtc-passwd", label = "RTC Password", password = true)
    @ScmAffinity("rtc")
    public void setRtcPasswd(String rtcPasswd) {
        this.rtcPasswd = rtcPasswd;
    }

    @Override
    public String getRtcImpl() {
        return rtcImpl;
    }

    @Override
    @Property(token = "rtc-impl", label = "RTC Implementation", undocumented = true)
    @ScmAffinity("rtc")
    public void setRtcImpl(String rtcImpl) {
        this.rtcImpl = rtcImpl;
    }
}
