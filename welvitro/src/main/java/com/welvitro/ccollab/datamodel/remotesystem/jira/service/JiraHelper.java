/*
 * Static helpers for Jira remote systems; both check that the system's config is a JiraConfigJson
 * and otherwise leave it alone.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.service;

import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;

/**
 * What the admin pages do with a Jira remote system: load its projects and keep automatic links
 * from issue keys of its projects to the issues.
 */
public final class JiraHelper
{
    private JiraHelper()
    {
    }

    /** The keys of all projects the system's account sees, comma-separated; null for a system that isn't Jira. */
    public static String getJiraProjects( RemoteSystem remoteSystem ) throws RemoteSystemIntegrationException
    {
        // getJsonConfig() is read fresh on each call, and anything other than a JiraConfigJson
        // gives null.
        RemoteSystemConfig config = remoteSystem.getJsonConfig();
        if ( !( config instanceof JiraConfigJson ) )
            return null;
        // Any Jira error propagates as RemoteSystemIntegrationException.
        return String.join( ",", new JiraService().getProjectKeys( (JiraConfigJson) config ) );
    }

    /**
     * Replaces the automatic links of the Jira system with one per project: an issue key of the
     * project ("KEY-123") links to the issue. Systems that aren't Jira keep their links.
     */
    public static void createExternalLinks( RemoteSystem remoteSystem )
    {
        RemoteSystemConfig config = remoteSystem.getJsonConfig();
        // A system without an id is skipped, since the links are tied to that id.
        if ( !( config instanceof JiraConfigJson ) || remoteSystem.getId() == null )
            return;
        JiraConfigJson jiraConfig = (JiraConfigJson) config;
        // The system's existing links are deleted first, so reruns don't pile up duplicates and
        // removed projects lose their links.
        for ( ExternalLink externalLink : remoteSystem.getEngine().externalLinksFind( 0, remoteSystem.getId() ) )
            externalLink.delete();
        // Trailing slashes are cut before "/browse/$1", where $1 is the matched issue key.
        String browseUrl = jiraConfig.getUrl().trim().replaceAll( "/+$", "" ) + "/browse/$1";
        for ( String project : jiraConfig.getProjectList() )
            remoteSystem.getEngine().externalLinkCreate( remoteSystem.getTitle() + " " + project, "\\b(" + project + "-[0-9]+)\\b", true, browseUrl,
                                                         "Issue $1 in " + remoteSystem.getTitle(), remoteSystem.getId() );
    }
}
