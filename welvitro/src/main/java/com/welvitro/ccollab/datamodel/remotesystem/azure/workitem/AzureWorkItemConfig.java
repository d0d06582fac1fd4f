/*
 * Holds the collection URL and account of an Azure work-item tracker. The webhook processor
 * matches events against the URL and reads work items with the user and password as basic
 * credentials.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.workitem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;

/**
 * The settings of a TFS / Azure DevOps work-item tracker: the collection's URL and the account
 * (user and personal access token or password) the server works as.
 */
public class AzureWorkItemConfig extends RemoteSystemConfig
{
    private String url;
    private String user;
    private String password;

    public String getUrl()
    {
        return url;
    }

    /**
     * Stored as entered; readers trim it and drop trailing slashes before comparing.
     */
    @ValidateBean.Property( token = "url", label = "Collection URL", required = true, maxLength = 1000,
                            description = "e.g. https://dev.azure.com/myorg or https://myserver/tfs/DefaultCollection" )
    public void setUrl( String url )
    {
        this.url = url;
    }

    public String getUser()
    {
        return user;
    }

    @ValidateBean.Property( token = "user", label = "Username" )
    public void setUser( String user )
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    @ValidateBean.Property( token = "password", label = "Personal access token or password", password = true, authToken = true, maxLength = 1000 )
    public void setPassword( String password )
    {
        this.password = password;
    }

    /**
     * The repository URI of this system is the collection URL. JsonIgnore keeps it out of the JSON
     * form, so only url itself is written.
     */
    @Override
    @JsonIgnore
    public String getRepoUri()
    {
        return url;
    }
}
