/*
 * Holds a repository's full name and web address as two final strings, set once in the constructor
 * and never checked, so null or empty values pass through to the getters exactly as given.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

/**
 * A repository as a hosting service lists it: its full name (e.g. "owner/repository") and its web
 * address, which becomes a remote system's repository URI.
 */
public class RemoteSystemRepository
{
    private final String fullName;
    private final String repoUri;

    public RemoteSystemRepository( String fullName, String repoUri )
    {
        this.fullName = fullName;
        this.repoUri = repoUri;
    }

    public String getFullName()
    {
        return fullName;
    }

    public String getRepoUri()
    {
        return repoUri;
    }
}
