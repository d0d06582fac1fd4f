/*
 * Holds a map from lower-cased repository URL to system id in a single volatile field.
 * getRemoteSystemId builds it lazily, createInstance builds it directly, and restart drops it. The
 * map is filled in a local variable and published in one assignment, so a reader sees either no
 * map or a complete one.
 */
package com.welvitro.ccollab.datamodel.remotesystem.cache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;

/**
 * Which remote system an event of a repository belongs to: the ids of the active pull-request
 * systems whose kind of integration is on, by repository URL in lower case. Built at start-up;
 * after a change (restart) it is built again from the data when next asked.
 */
public final class RemoteSystemCache
{
    /**
     * null means not built yet. The map is replaced as a whole and never changed in place.
     */
    private static volatile Map<String, Integer> remoteSystemIdsByRepo;

    private RemoteSystemCache()
    {
    }

    /** Builds the cache from the data the engine reads. */
    public static void createInstance( Engine engine )
    {
        // A database without a data model yet has no systems: the cache is built when first asked after that.
        if ( engine.getDatabaseCondition() == com.welvitro.ccollab.datamodel.DatabaseCondition.NOT_INITIALIZED )
        {
            // Left null so the next lookup tries to build it again.
            remoteSystemIdsByRepo = null;
            return;
        }
        Map<String, Integer> idsByRepo = new HashMap<String, Integer>();
        // Systems with an empty repository or with integration off are skipped. When two systems
        // share a URL ignoring case, putIfAbsent keeps the first one the engine returns.
        for ( RemoteSystem remoteSystem : engine.findPullRequestRemoteSystems( 0, null, null, true ) )
            if ( !remoteSystem.getRepo().isEmpty() && remoteSystem.isIntegrationEnabled() )
                idsByRepo.putIfAbsent( remoteSystem.getRepo().toLowerCase( Locale.ROOT ), remoteSystem.getId() );
        remoteSystemIdsByRepo = idsByRepo;
    }

    /** Drops what is cached, so that it is built again when next asked. */
    public static void restart()
    {
        remoteSystemIdsByRepo = null;
    }

    /** The id of the system of the repository (compared without case and trailing slash), null if none. */
    public static Integer getRemoteSystemId( Engine engine, String repoUrl )
    {
        if ( remoteSystemIdsByRepo == null )
            createInstance( engine );
        String repo = repoUrl.endsWith( "/" ) ? repoUrl.substring( 0, repoUrl.length() - 1 ) : repoUrl;
        // Locale.ROOT lower-cases the same way createInstance does, whatever the default locale
        // is.
        return remoteSystemIdsByRepo.get( repo.toLowerCase( Locale.ROOT ) );
    }

}
