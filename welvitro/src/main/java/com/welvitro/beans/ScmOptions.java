/*
 * Holds every setting of every supported version-control system in one bean, all null until set.
 * Each setter's Property token is also its key in the stored text. toStoredText walks the
 * properties that ValidateBeanUtils lists for this class and writes each non-null value as a
 * java.util.Properties line. fromStoredText reads them back into a fresh instance through the same
 * list, converting text with ValidateBeanUtils.set. Getters only return fields and setters only
 * assign them; the form rules live in the annotations.
 */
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
    /**
     * Each field starts null, meaning not set; toStoredText skips nulls, so an unset value leaves
     * no line in the stored text.
     */
    private String gitExe;
    /**
     * File-valued settings are stored through getPath, so a relative folder stays relative in the
     * stored text.
     */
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
    /**
     * A Boolean rather than a boolean, so that not set (null, no stored line) differs from false.
     */
    private Boolean clearcaseUpdateSnapshot;
    private String rtcExe;
    private String rtcRepositoryUri;
    private String rtcUser;
    private String rtcPasswd;
    /**
     * Filled in through ISettableScmOptions.setRtcImpl as well as from stored text.
     */
    private String rtcImpl;
    private String hgExe;
    private File hgRepository;
    private String cvsExe;
    private String cvsRoot;
    private String accurevExe;
    private String accurevServer;
    private String accurevDepot;
    private String accurevUser;
    private String accurevPasswd;
    private String siExe;
    private String mksHost;
    private String mksPort;
    private String mksUser;
    private String mksPasswd;
    private String ccmExe;
    private String synergyServer;
    private String synergyDatabase;
    private String synergyUser;
    private String synergyPasswd;
    private String tfExe;
    private String tfsCollection;
    private String tfsUser;
    private String tfsPasswd;

    /**
     * The options as text: one "token=value" line (java.util.Properties) per property that has a
     * value.
     */
    public String toStoredText() {
        Properties stored = new Properties();
        // The property list, and so the set of keys written, comes from ValidateBeanUtils for the
        // class, not from this instance's fields.
        for (ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties(ScmOptions.class)) {
            Object value = ValidateBeanUtils.get(property, this);
            // Nulls must be skipped because Properties rejects null values. Files become their
            // path text and everything else its toString; for example, Boolean true becomes "true"
            // and new File("repo") becomes "repo".
            if (value != null)
                stored.setProperty(property.token, value instanceof File ? ((File) value).getPath() : value.toString());
        }
        // Writing to a StringWriter keeps non-ASCII characters as they are. store still escapes
        // ':' and '=' in values, so a p4port of host:1666 is written as host\:1666, and load turns
        // it back.
        StringWriter text = new StringWriter();
        try {
            // store first writes a comment line with the current time. Key order follows the
            // Properties table, not the property list, so two saves of equal options can differ in
            // text.
            stored.store(text, null);
        } catch (IOException e) {
            // StringWriter does not throw IOException, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        return text.toString();
    }

    /**
     * The options that toStoredText wrote; a property that is missing or no longer converts stays
     * unset.
     */
    public static ScmOptions fromStoredText(String text) {
        // Starts from a bean with every field null, so anything not restored below stays unset.
        ScmOptions options = new ScmOptions();
        // Null text gives the all-unset bean; empty text does too, since load then finds no keys.
        if (text == null)
            return options;
        Properties stored = new Properties();
        try {
            // load undoes store's escapes and skips comment lines, so text from toStoredText gives
            // back the same key/value pairs.
            stored.load(new StringReader(text));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Only the listed tokens are looked up; unknown keys in the text, such as ones from a
        // renamed token, are ignored.
        for (ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties(ScmOptions.class)) {
            String value = stored.getProperty(property.token);
            if (value == null)
                continue;
            try {
                // Converting the text to the setter's type happens in ValidateBeanUtils.set. Only
                // ValidateBeanConversionException is caught, so any other exception from it
                // reaches the caller.
                ValidateBeanUtils.set(property, value, (ValidateBean) options);
            } catch (ValidateBeanConversionException e) {
                // stays unset
            }
        }
        return options;
    }

    /**
     * Null when never set; fromStoredText leaves it null when git-exe is missing from the text.
     */
    @Override
    public String getGitExe() {
        return gitExe;
    }

    /**
     * The token is the stored key, so renaming it makes fromStoredText ignore values saved under
     * the old token, leaving the setting unset.
     */
    @Property(token = "git-exe", label = "Git Executable", description = "The git program; empty for git on the server's path.")
    @ScmAffinity("git")
    public void setGitExe(String gitExe) {
        this.gitExe = gitExe;
    }

    @Override
    public File getGitRepository() {
        return gitRepository;
    }

    /**
     * Typed File, so stored text is turned into a File by ValidateBeanUtils.set and written back
     * with getPath by toStoredText.
     */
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

    /**
     * One of the properties with a 1000-character limit instead of 255, like rtc-repository and
     * tfs-collection.
     */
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

    /**
     * Marked password, so forms treat it like the other passwords here, with the default -1
     * unmasking counts.
     */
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

    /**
     * The token p4port has no hyphen, unlike p4-exe and p4-protects-script; stored text must use
     * this exact key.
     */
    @Property(token = "p4port", label = "Perforce Server", description = "The server's P4PORT: serverName:portNumber.", required = true)
    @ScmAffinity("perforce")
    public void setP4Port(String p4Port) {
        this.p4Port = p4Port;
    }

    @Override
    public String getP4User() {
        return p4User;
    }

    /**
     * Also hyphen-free, as is p4passwd below; keep these spellings for stored text to load.
     */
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

    /**
     * The form shows this description as help text; the program it names is not run anywhere in
     * this class.
     */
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

    /**
     * Required and File-typed, like the repository folders for git and hg.
     */
    @Property(token = "clearcase-view-directory", label = "View Folder", description = "A folder inside the ClearCase view the server reads.", required = true)
    @ScmAffinity("clearcase")
    public void setClearcaseViewDirectory(File clearcaseViewDirectory) {
        this.clearcaseViewDirectory = clearcaseViewDirectory;
    }

    /**
     * Returns null, not false, when the stored text had no clearcase-update-snapshot line.
     */
    @Override
    public Boolean getClearcaseUpdateSnapshot() {
        return clearcaseUpdateSnapshot;
    }

    /**
     * No required flag, so null is a valid state meaning the choice was never made.
     */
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

    /**
     * The token is rtc-repository although the field is rtcRepositoryUri; the token, not the field
     * name, is the stored key.
     */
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

    /**
     * Null until a back end sets it or the stored text supplies rtc-impl.
     */
    @Override
    public String getRtcImpl() {
        return rtcImpl;
    }

    /**
     * The only setter that overrides an interface method, since ISettableScmOptions declares it.
     * Being undocumented, it is not shown in a form.
     */
    @Override
    @Property(token = "rtc-impl", label = "RTC Implementation", undocumented = true)
    @ScmAffinity("rtc")
    public void setRtcImpl(String rtcImpl) {
        this.rtcImpl = rtcImpl;
    }

    @Override
    public String getHgExe() {
        return hgExe;
    }

    @Property(token = "hg-exe", label = "Mercurial Executable", description = "The hg program; empty for hg on the server's path.")
    @ScmAffinity("mercurial")
    public void setHgExe(String hgExe) {
        this.hgExe = hgExe;
    }

    @Override
    public File getHgRepository() {
        return hgRepository;
    }

    /**
     * Same token pattern as git-repository with an hg prefix; both are required folders.
     */
    @Property(token = "hg-repository", label = "Repository Folder", description = "The folder of a clone of the repository on the server.", required = true)
    @ScmAffinity("mercurial")
    public void setHgRepository(File hgRepository) {
        this.hgRepository = hgRepository;
    }

    @Override
    public String getCvsExe() {
        return cvsExe;
    }

    @Property(token = "cvs-exe", label = "CVS Executable", description = "The cvs program; empty for cvs on the server's path.")
    @ScmAffinity("cvs")
    public void setCvsExe(String cvsExe) {
        this.cvsExe = cvsExe;
    }

    @Override
    public String getCvsRoot() {
        return cvsRoot;
    }

    /**
     * The token cvsroot has no hyphen. A stored root with ':' separators has each ':' escaped by
     * store and restored by load.
     */
    @Property(token = "cvsroot", label = "CVSROOT", description = "The repository, as cvs -d takes it (:pserver:user@host:/path, :ext:..., or a folder).", required = true)
    @ScmAffinity("cvs")
    public void setCvsRoot(String cvsRoot) {
        this.cvsRoot = cvsRoot;
    }

    @Override
    public String getAccurevExe() {
        return accurevExe;
    }

    @Property(token = "accurev-exe", label = "AccuRev Executable", description = "The accurev program; empty for accurev on the server's path.")
    @ScmAffinity("accurev")
    public void setAccurevExe(String accurevExe) {
        this.accurevExe = accurevExe;
    }

    @Override
    public String getAccurevServer() {
        return accurevServer;
    }

    /**
     * Both server and depot are required; the server is one host:port string, not two fields.
     */
    @Property(token = "accurev-server", label = "AccuRev Server", description = "The server as host:port.", required = true)
    @ScmAffinity("accurev")
    public void setAccurevServer(String accurevServer) {
        this.accurevServer = accurevServer;
    }

    @Override
    public String getAccurevDepot() {
        return accurevDepot;
    }

    @Property(token = "accurev-depot", label = "Depot", description = "The depot whose transactions are read.", required = true)
    @ScmAffinity("accurev")
    public void setAccurevDepot(String accurevDepot) {
        this.accurevDepot = accurevDepot;
    }

    @Override
    public String getAccurevUser() {
        return accurevUser;
    }

    @Property(token = "accurev-user", label = "AccuRev User")
    @ScmAffinity("accurev")
    public void setAccurevUser(String accurevUser) {
        this.accurevUser = accurevUser;
    }

    @Override
    public String getAccurevPasswd() {
        return accurevPasswd;
    }

    @Property(token = "accurev-passwd", label = "AccuRev Password", password = true)
    @ScmAffinity("accurev")
    public void setAccurevPasswd(String accurevPasswd) {
        this.accurevPasswd = accurevPasswd;
    }

    @Override
    public String getSiExe() {
        return siExe;
    }

    @Property(token = "si-exe", label = "Integrity Executable", description = "The si program; empty for si on the server's path.")
    @ScmAffinity("mks")
    public void setSiExe(String siExe) {
        this.siExe = siExe;
    }

    @Override
    public String getMksHost() {
        return mksHost;
    }

    /**
     * Only the host is required; the port is a separate optional String with no number check in
     * this class.
     */
    @Property(token = "mks-host", label = "Integrity Server", description = "The server's host name.", required = true)
    @ScmAffinity("mks")
    public void setMksHost(String mksHost) {
        this.mksHost = mksHost;
    }

    @Override
    public String getMksPort() {
        return mksPort;
    }

    /**
     * Kept as text, so toStoredText writes it as typed and fromStoredText returns it unchanged.
     */
    @Property(token = "mks-port", label = "Integrity Port", description = "The server's port.")
    @ScmAffinity("mks")
    public void setMksPort(String mksPort) {
        this.mksPort = mksPort;
    }

    @Override
    public String getMksUser() {
        return mksUser;
    }

    @Property(token = "mks-user", label = "Integrity User")
    @ScmAffinity("mks")
    public void setMksUser(String mksUser) {
        this.mksUser = mksUser;
    }

    @Override
    public String getMksPasswd() {
        return mksPasswd;
    }

    @Property(token = "mks-passwd", label = "Integrity Password", password = true)
    @ScmAffinity("mks")
    public void setMksPasswd(String mksPasswd) {
        this.mksPasswd = mksPasswd;
    }

    @Override
    public String getCcmExe() {
        return ccmExe;
    }

    @Property(token = "ccm-exe", label = "Synergy Executable", description = "The ccm program; empty for ccm on the server's path.")
    @ScmAffinity("synergy")
    public void setCcmExe(String ccmExe) {
        this.ccmExe = ccmExe;
    }

    @Override
    public String getSynergyServer() {
        return synergyServer;
    }

    /**
     * Server URL and database are both required and both plain Strings.
     */
    @Property(token = "synergy-server", label = "Synergy Server URL", description = "The URL of the Synergy server.", required = true)
    @ScmAffinity("synergy")
    public void setSynergyServer(String synergyServer) {
        this.synergyServer = synergyServer;
    }

    @Override
    public String getSynergyDatabase() {
        return synergyDatabase;
    }

    @Property(token = "synergy-database", label = "Synergy Database", description = "The database path on the server.", required = true)
    @ScmAffinity("synergy")
    public void setSynergyDatabase(String synergyDatabase) {
        this.synergyDatabase = synergyDatabase;
    }

    @Override
    public String getSynergyUser() {
        return synergyUser;
    }

    @Property(token = "synergy-user", label = "Synergy User")
    @ScmAffinity("synergy")
    public void setSynergyUser(String synergyUser) {
        this.synergyUser = synergyUser;
    }

    @Override
    public String getSynergyPasswd() {
        return synergyPasswd;
    }

    @Property(token = "synergy-passwd", label = "Synergy Password", password = true)
    @ScmAffinity("synergy")
    public void setSynergyPasswd(String synergyPasswd) {
        this.synergyPasswd = synergyPasswd;
    }

    @Override
    public String getTfExe() {
        return tfExe;
    }

    @Property(token = "tf-exe", label = "TF Executable", description = "The tf program; empty for tf on the server's path.")
    @ScmAffinity("tfs")
    public void setTfExe(String tfExe) {
        this.tfExe = tfExe;
    }

    @Override
    public String getTfsCollection() {
        return tfsCollection;
    }

    /**
     * The only setter that is both required and limited to 1000 characters.
     */
    @Property(token = "tfs-collection", label = "Collection URL", description = "The URL of the team project collection.", required = true, maxLength = 1000)
    @ScmAffinity("tfs")
    public void setTfsCollection(String tfsCollection) {
        this.tfsCollection = tfsCollection;
    }

    @Override
    public String getTfsUser() {
        return tfsUser;
    }

    /**
     * User and password for tfs are optional; null ones leave no stored line.
     */
    @Property(token = "tfs-user", label = "TFS User")
    @ScmAffinity("tfs")
    public void setTfsUser(String tfsUser) {
        this.tfsUser = tfsUser;
    }

    @Override
    public String getTfsPasswd() {
        return tfsPasswd;
    }

    /**
     * Last of the tfs group; every ScmAffinity value in this class names a single system.
     */
    @Property(token = "tfs-passwd", label = "TFS Password", password = true)
    @ScmAffinity("tfs")
    public void setTfsPasswd(String tfsPasswd) {
        this.tfsPasswd = tfsPasswd;
    }
}
