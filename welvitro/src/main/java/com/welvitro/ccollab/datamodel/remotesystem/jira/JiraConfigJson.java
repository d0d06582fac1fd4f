/*
 * A Jackson bean of Jira settings. The ValidateBean annotations on its setters give each field's
 * form token, label, required flag, length limit and help text. getProjectList and getRepoUri are
 * derived from the stored fields and marked @JsonIgnore, so Jackson neither writes nor reads them.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;

/**
 * The settings of a Jira issue tracker: its base URL, the account the server works as (user and
 * API token) and the projects reviews may link issues of, as a comma-separated list of keys.
 */
public class JiraConfigJson extends RemoteSystemConfig
{
    private String url;
    private String userName;
    private String apiToken;
    /**
     * The raw text as entered; getProjectList is the parsed form.
     */
    private String projects;

    public String getUrl()
    {
        return url;
    }

    @ValidateBean.Property( token = "url", label = "Jira URL", required = true, maxLength = 1000,
                            description = "The base address of Jira, e.g. https://mycompany.atlassian.net" )
    public void setUrl( String url )
    {
        this.url = url;
    }

    public String getUserName()
    {
        return userName;
    }

    @ValidateBean.Property( token = "user", label = "Username", required = true, description = "The account (user name or e-mail) the server works as." )
    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public String getApiToken()
    {
        return apiToken;
    }

    /**
     * authToken marks this field as the credential sent to Jira; JiraService uses it as the
     * basic-authentication password.
     */
    @ValidateBean.Property( token = "api-token", label = "API token", authToken = true, maxLength = 1000 )
    public void setApiToken( String apiToken )
    {
        this.apiToken = apiToken;
    }

    public String getProjects()
    {
        return projects;
    }

    @ValidateBean.Property( token = "projects", label = "Projects", maxLength = 4000,
                            description = "Comma-separated keys of the projects to work with; \"Load Projects\" fills in all projects the account sees." )
    public void setProjects( String projects )
    {
        this.projects = projects;
    }

    /** The project keys, in their order, without blanks. */
    @JsonIgnore
    public List<String> getProjectList()
    {
        // Keys are trimmed and blanks dropped. Example: " ABC, ,DEF " gives [ABC, DEF]; a null
        // setting gives an empty list.
        List<String> projectList = new ArrayList<String>();
        if ( projects != null )
            for ( String project : projects.split( "," ) )
                if ( !project.trim().isEmpty() )
                    projectList.add( project.trim() );
        return projectList;
    }

    @Override
    @JsonIgnore
    public String getRepoUri()
    {
        // The Jira base URL as entered, not trimmed of slashes.
        return url;
    }
}
