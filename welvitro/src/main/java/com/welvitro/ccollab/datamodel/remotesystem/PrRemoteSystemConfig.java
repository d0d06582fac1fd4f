/*
 * Holds one pull-request repository's settings as a JSON-mapped bean: each property has a plain
 * getter, a setter carrying its form declaration, and a fluent method that calls the setter and
 * returns this. Reopen triggers arrive as text and are parsed through ReopenReviewConverter;
 * syncGroups has a boxed JSON getter and a null-safe isSyncGroups. Every field starts null, so
 * readers see an unset property as null rather than as a default.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.beans.ValidateBean;

/**
 * The settings of a repository hosted by a pull-request service (GitHub, GitLab, Bitbucket):
 * where it is, how the server authenticates, which branches it follows and what it does to a pull
 * request when its review ends. The builder-style methods fill it from the easy-add wizard.
 */
public class PrRemoteSystemConfig extends RemoteSystemConfig
{
    /**
     * The setters store values as given; the limits in their annotations are declarations, and no
     * code here checks them.
     */
    private String repoUri;
    private String userName;
    private String apiToken;
    private String secretToken;
    private String branch;
    private String branchesToIgnore;
    /**
     * Kept as text rather than as an option type, so whatever value a form submits is stored
     * unchanged.
     */
    private String autoMerge;
    private String autoClose;
    /**
     * Null until set, which differs from a ReopenReview with every trigger off.
     */
    private ReopenReview reopenReview;
    /**
     * Boxed, so that an unset switch (null) can be told apart from one turned off (false).
     */
    private Boolean waitForSignature;
    private Boolean statusCheckRequired;
    private Boolean closeWorkItems;
    private Boolean assignReviewers;
    private Boolean syncGroups;

    /**
     * Supplies the address RemoteSystemConfig requires, straight from the stored field.
     */
    @Override
    public String getRepoUri()
    {
        return repoUri;
    }

    /**
     * Declared as required and at most 1000 characters for the generated form.
     */
    @ValidateBean.Property( token = "repo-uri", label = "Repository URI", required = true, maxLength = 1000,
                            description = "The web address of the repository, e.g. https://github.com/owner/repository" )
    public void setRepoUri( String repoUri )
    {
        this.repoUri = repoUri;
    }

    public String getUserName()
    {
        return userName;
    }

    @ValidateBean.Property( token = "user", label = "Username", description = "User account to use for authentication (where the service needs one)." )
    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public String getApiToken()
    {
        return apiToken;
    }

    @ValidateBean.Property( token = "api-token", label = "API token", authToken = true, maxLength = 1000,
                            description = "Personal access token (or app password) the server uses to call the service." )
    public void setApiToken( String apiToken )
    {
        this.apiToken = apiToken;
    }

    public String getSecretToken()
    {
        return secretToken;
    }

    /**
     * Both tokens carry authToken = true in their declarations, unlike the other properties.
     */
    @ValidateBean.Property( token = "secret", label = "Webhooks secret token", authToken = true,
                            description = "Secret token to verify webhook events; at least 8 characters when given." )
    public void setSecretToken( String secretToken )
    {
        this.secretToken = secretToken;
    }

    public String getBranch()
    {
        return branch;
    }

    /**
     * Both branch settings are single strings of up to 1000 characters, as declared.
     */
    @ValidateBean.Property( token = "branch", label = "Branches to track", maxLength = 1000 )
    public void setBranch( String branch )
    {
        this.branch = branch;
    }

    public String getBranchesToIgnore()
    {
        return branchesToIgnore;
    }

    @ValidateBean.Property( token = "branch-to-ignore-pushes", label = "Ignore pushes for branches", maxLength = 1000 )
    public void setBranchesToIgnore( String branchesToIgnore )
    {
        this.branchesToIgnore = branchesToIgnore;
    }

    public String getAutoMerge()
    {
        return autoMerge;
    }

    @ValidateBean.Property( token = "auto-merge", label = "When review completed" )
    public void setAutoMerge( String autoMerge )
    {
        this.autoMerge = autoMerge;
    }

    public String getAutoClose()
    {
        return autoClose;
    }

    @ValidateBean.Property( token = "auto-close", label = "When review canceled/deleted/rejected" )
    public void setAutoClose( String autoClose )
    {
        this.autoClose = autoClose;
    }

    public ReopenReview getReopenReview()
    {
        return reopenReview;
    }

    @ValidateBean.Property( token = "reopen-review", label = "Reopen a review when" )
    public void setReopenReview( ReopenReview reopenReview )
    {
        this.reopenReview = reopenReview;
    }

    public Boolean getWaitForSignature()
    {
        return waitForSignature;
    }

    @ValidateBean.Property( token = "signature", label = "Wait for signature (if enabled) before merge" )
    public void setWaitForSignature( Boolean waitForSignature )
    {
        this.waitForSignature = waitForSignature;
    }

    public Boolean getStatusCheckRequired()
    {
        return statusCheckRequired;
    }

    @ValidateBean.Property( token = "status-check", label = "Status check required" )
    public void setStatusCheckRequired( Boolean statusCheckRequired )
    {
        this.statusCheckRequired = statusCheckRequired;
    }

    public Boolean getCloseWorkItems()
    {
        return closeWorkItems;
    }

    /**
     * Declared under the token "autocomplete", which does not match the property name
     * closeWorkItems.
     */
    @ValidateBean.Property( token = "autocomplete", label = "Auto close related work items" )
    public void setCloseWorkItems( Boolean closeWorkItems )
    {
        this.closeWorkItems = closeWorkItems;
    }

    public Boolean getAssignReviewers()
    {
        return assignReviewers;
    }

    @ValidateBean.Property( token = "assign-reviewers", label = "Auto assign reviewers" )
    public void setAssignReviewers( Boolean assignReviewers )
    {
        this.assignReviewers = assignReviewers;
    }

    /**
     * The explicit JSON name, together with the ignore on isSyncGroups, makes JSON read and write
     * this boxed getter, so an unset value stays null instead of becoming false.
     */
    @JsonProperty( "syncGroups" )
    public Boolean getSyncGroups()
    {
        return syncGroups;
    }

    @ValidateBean.Property( token = "sync-groups", label = "Sync groups",
                            description = "Keep a group of the repository's users (see Global Settings: Enable Group Sync)." )
    public void setSyncGroups( Boolean syncGroups )
    {
        this.syncGroups = syncGroups;
    }

    /**
     * Whether a group is kept in step with the repository's users. Boxed, so that bean introspection keeps the property's
     * setter (a primitive "is" getter would take the property's place, and the edit page would lose it).
     */
    @JsonIgnore
    public Boolean isSyncGroups()
    {
        // A null field gives false, as does FALSE; only TRUE gives true.
        return Boolean.TRUE.equals( syncGroups );
    }

    /**
     * Fluent counterparts of the setters, used in chains such as new
     * PrRemoteSystemConfig().repoURI(u).apiToken(t); each goes through its setter, so any change
     * to a setter applies here too.
     */
    public PrRemoteSystemConfig repoURI( String repoUri )
    {
        setRepoUri( repoUri );
        return this;
    }

    public PrRemoteSystemConfig userName( String userName )
    {
        setUserName( userName );
        return this;
    }

    public PrRemoteSystemConfig apiToken( String apiToken )
    {
        setApiToken( apiToken );
        return this;
    }

    public PrRemoteSystemConfig secretToken( String secretToken )
    {
        setSecretToken( secretToken );
        return this;
    }

    public PrRemoteSystemConfig branch( String branch )
    {
        setBranch( branch );
        return this;
    }

    public PrRemoteSystemConfig branchesToIgnore( String branchesToIgnore )
    {
        setBranchesToIgnore( branchesToIgnore );
        return this;
    }

    public PrRemoteSystemConfig autoMerge( String autoMerge )
    {
        setAutoMerge( autoMerge );
        return this;
    }

    public PrRemoteSystemConfig autoClose( String autoClose )
    {
        setAutoClose( autoClose );
        return this;
    }

    /** The triggers as the checkbox group writes them ("NAME:true;NAME:false"); null leaves them unset. */
    public PrRemoteSystemConfig reopenReview( String reopenReview )
    {
        // The converter returns Object, hence the cast; given a String it builds a fresh
        // ReopenReview, so "PR_UPDATE:true" turns PR_UPDATE on and leaves COMMENT and
        // COMMIT_COMMENT off. Malformed text or an unknown name throws ConversionException from
        // here.
        setReopenReview( reopenReview == null ? null : (ReopenReview) new ReopenReviewConverter().convert( ReopenReview.class, reopenReview ) );
        return this;
    }

    /**
     * The Boolean switches accept null, which unsets them.
     */
    public PrRemoteSystemConfig waitForSignature( Boolean waitForSignature )
    {
        setWaitForSignature( waitForSignature );
        return this;
    }

    public PrRemoteSystemConfig statusCheckRequired( Boolean statusCheckRequired )
    {
        setStatusCheckRequired( statusCheckRequired );
        return this;
    }

    public PrRemoteSystemConfig closeWorkItems( Boolean closeWorkItems )
    {
        setCloseWorkItems( closeWorkItems );
        return this;
    }

    public PrRemoteSystemConfig assignReviewers( Boolean assignReviewers )
    {
        setAssignReviewers( assignReviewers );
        return this;
    }
}
