/*
 * Gives callers a single static entry point for clearing RemoteSystemCache, the cache that
 * PullRequestProcessor consults to find the remote system of a repository address.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;

/**
 * What the server keeps about its remote systems between requests.
 */
public final class RemoteSystemApiService
{
    private RemoteSystemApiService()
    {
    }

    /**
     * Forgets what is cached about the remote systems (after systems or the integration switches
     * changed); it is read again from the engine's data when next needed.
     */
    public static void restartCache( Engine engine )
    {
        RemoteSystemCache.restart();
    }
}
