/*
 * String helpers for Azure DevOps addresses: choosing the scheme, and stripping the user part from
 * clone addresses.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

/**
 * Reads parts of the addresses of Azure DevOps servers as users enter them.
 */
public final class AzureGitUrlUtil
{
    private AzureGitUrlUtil()
    {
    }

    /** "http" when the address says so, else "https" (also when it names no scheme or is empty). */
    public static String getProtocol( String url )
    {
        return url != null && url.trim().toLowerCase( java.util.Locale.ROOT ).startsWith( "http://" ) ? "http" : "https";
    }

    /** The address without the user (the organization) that Azure DevOps puts before the host of clone addresses. */
    public static String withoutUser( String url )
    {
        return url.replaceFirst( "^(https?://)[^/@]+@", "$1" );
    }
}
