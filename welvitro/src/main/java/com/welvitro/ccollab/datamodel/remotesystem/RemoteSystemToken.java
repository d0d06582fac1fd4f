/*
 * Lists each supported integration with a display title, a RemoteSystemType and a webhook flag,
 * and maps each one to its system-wide enable switch in SystemGlobals. Polling GitHub and
 * Bitbucket Server share their switches with GitHub and Bitbucket. allOfType selects by type, with
 * PR widened to take in PR_WORKITEM systems.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import java.util.EnumSet;

import com.welvitro.ccollab.datamodel.SystemGlobals;

/**
 * The kinds of remote systems the server integrates with: issue trackers and repository hosting
 * services. Each has a title, the type of system it is, and whether the host reports events
 * through webhooks (which the easy-add wizard configures).
 */
public enum RemoteSystemToken
{
    JIRA( "Jira", RemoteSystemType.WORKITEM, false ),
    JIRA_LEGACY( "Jira Legacy", RemoteSystemType.WORKITEM, false ),
    TFS( "TFS Work Items", RemoteSystemType.WORKITEM, false ),
    GITHUB( "GitHub", RemoteSystemType.PR, true ),
    /**
     * The only repository host here with useWebhooks false.
     */
    GITHUB_POLLING( "GitHub Polling", RemoteSystemType.PR, false ),
    GITLAB( "GitLab", RemoteSystemType.PR, true ),
    BITBUCKET( "Bitbucket", RemoteSystemType.PR, true ),
    BITBUCKET_SERVER( "Bitbucket Server", RemoteSystemType.PR, true ),
    /**
     * PR_WORKITEM places it among the PR tokens in allOfType, but not among the WORKITEM ones.
     */
    AZURE_GIT( "Azure DevOps Git", RemoteSystemType.PR_WORKITEM, true );

    private final String title;
    private final RemoteSystemType type;
    private final boolean useWebhooks;

    RemoteSystemToken( String title, RemoteSystemType type, boolean useWebhooks )
    {
        this.title = title;
        this.type = type;
        this.useWebhooks = useWebhooks;
    }

    public String getTitle()
    {
        return title;
    }

    public RemoteSystemType getType()
    {
        return type;
    }

    public boolean isUseWebhooks()
    {
        return useWebhooks;
    }

    /**
     * The tokens of systems of the type; for PR also those that host pull requests and track work
     * items (PR_WORKITEM).
     */
    public static EnumSet<RemoteSystemToken> allOfType( RemoteSystemType type )
    {
        // Example: allOfType(PR) gives GITHUB, GITHUB_POLLING, GITLAB, BITBUCKET, BITBUCKET_SERVER
        // and AZURE_GIT; allOfType(WORKITEM) gives JIRA, JIRA_LEGACY and TFS;
        // allOfType(PR_WORKITEM) gives AZURE_GIT alone. The EnumSet iterates in declaration order.
        EnumSet<RemoteSystemToken> tokens = EnumSet.noneOf( RemoteSystemToken.class );
        for ( RemoteSystemToken token : values() )
            if ( token.type == type || ( type == RemoteSystemType.PR && token.type == RemoteSystemType.PR_WORKITEM ) )
                tokens.add( token );
        return tokens;
    }

    /** Whether the system-wide switch of this kind of integration is on. */
    public boolean isIntegrationEnabled( SystemGlobals systemGlobals )
    {
        switch ( this )
        {
            case JIRA:
                return systemGlobals.getEnableJiraIntegration();
            case JIRA_LEGACY:
                return systemGlobals.getEnableJiraLegacyIntegration();
            case TFS:
                return systemGlobals.getEnableTfsIntegration();
            case GITHUB:
            case GITHUB_POLLING:
                return systemGlobals.getEnableGitHubIntegration();
            case GITLAB:
                return systemGlobals.getEnableGitLabIntegration();
            case BITBUCKET:
            case BITBUCKET_SERVER:
                return systemGlobals.getEnableBitbucketIntegration();
            // Reached by AZURE_GIT, and by any constant added later without its own case, which
            // would then follow the Azure switch.
            default:
                return systemGlobals.getEnableAzureGitIntegration();
        }
    }
}
