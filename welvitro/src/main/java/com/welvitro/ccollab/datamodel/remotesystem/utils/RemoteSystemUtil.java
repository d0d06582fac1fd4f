/*
 * Indexes remote systems of one kind by their lower-cased repository URL, so callers can find a
 * system by URL regardless of case.
 */
package com.welvitro.ccollab.datamodel.remotesystem.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;

/**
 * Lookups over lists of remote systems.
 */
public final class RemoteSystemUtil
{
    private RemoteSystemUtil()
    {
    }

    /** The systems of the kind by their repository URL in lower case (the first system wins); systems without one are left out. */
    public static Map<String, RemoteSystem> toUrlToRemoteSystemMap( List<RemoteSystem> remoteSystems, RemoteSystemToken token )
    {
        Map<String, RemoteSystem> byUrl = new HashMap<String, RemoteSystem>();
        for ( RemoteSystem remoteSystem : remoteSystems )
            if ( token.name().equals( remoteSystem.getToken() ) && !remoteSystem.getRepo().isEmpty() )
                byUrl.putIfAbsent( remoteSystem.getRepo().toLowerCase( Locale.ROOT ), remoteSystem );
        return byUrl;
    }
}
