/*
 * Classifies remote systems; PR_WORKITEM counts as a pull-request host in both helpers here and in
 * RemoteSystemToken.allOfType.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import java.util.EnumSet;

/**
 * What a remote system is for: tracking work items (issues), hosting pull requests, or both.
 */
public enum RemoteSystemType
{
    WORKITEM,
    PR,
    PR_WORKITEM;

    /** The types of systems that host pull requests. */
    public static EnumSet<RemoteSystemType> pullRequestSystemTypes()
    {
        return EnumSet.of( PR, PR_WORKITEM );
    }

    /** Whether the type (by name) hosts pull requests; false for null or an unknown name. */
    public static boolean isPullRequest( String type )
    {
        // Matches exact constant names: "PR_WORKITEM" gives true, while "WORKITEM" or a lower-case
        // "pr" gives false.
        for ( RemoteSystemType pullRequestType : pullRequestSystemTypes() )
            if ( pullRequestType.name().equals( type ) )
                return true;
        return false;
    }
}
