/*
 * Keeps one process-wide map from SCM system token to its server-side implementation. A static
 * initializer wraps each of six built-in back ends in a ServerSideScmImplementation, and skips any
 * whose token the product's feature set does not support. Later calls can add entries or replace
 * them by token. Lookups read the concurrent map directly, while the list and set accessors build
 * fresh copies from its values.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.scm.IScmSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ThreadSafe
@Mutable
public class ServerScmRegistry {
    private final static Log log = LogFactory.getLog(ServerScmRegistry.class);

    private static final Map<String, ServerSideScmImplementation> mapScmSystemToServerImpl = new ConcurrentHashMap<String, ServerSideScmImplementation>();

    static {
        registerServerSCMImpl(new ServerSideNone());
        registerServerSCMImpl(new ServerSidePerforce());
        registerServerSCMImpl(new ServerSideSubversion());
        registerServerSCMImpl(new ServerSideGit());
        registerServerSCMImpl(new ServerSideClearcase());
        registerServerSCMImpl(new ServerSideRtc());
    }

    private static void registerServerSCMImpl(final IServerSideScmBackEnd scmOnServer) {
        // Back ends whose token is not in the product's supported set are never registered, so
        // lookups for them return null.
        if (Product.getFeatures().getSupportedScmTokens().contains(scmOnServer.getScmSystem().getToken()))
            registerServerScmImplementation(new ServerSideScmImplementation(scmOnServer));
    }

    public static void registerServerScmImplementation(ServerSideScmImplementation impl) {
        Validate.notNull(impl);
        Validate.notNull(impl.getScmSystem());

        String scmSystemToken = impl.getScmSystem().getToken();

        // The check is only for logging: a second registration for the same token overwrites the
        // first, and the overwrite is logged at warn level instead of debug.
        boolean replacing = mapScmSystemToServerImpl.containsKey(scmSystemToken);

        String logMessage = "Registering server-side SCM implementation: " + impl.getClass().getName() + " for " + scmSystemToken + "; replacing=" + replacing;
        if (replacing)
            log.warn(logMessage);
        else
            log.debug(logMessage);

        // Because entries are keyed by token, at most one implementation exists per SCM system,
        // and the most recent registration wins.
        mapScmSystemToServerImpl.put(scmSystemToken, impl);
    }

    public static ServerSideScmImplementation getServerScmImplementation(IScmSystem scmSystem) {
        Validate.notNull(scmSystem);
        // Returns null when no implementation is registered for this token, for example an SCM the
        // product's features exclude.
        return mapScmSystemToServerImpl.get(scmSystem.getToken());
    }

    public static List<ServerSideScmImplementation> getServerScmImplementations() {
        // The list is a copy, so callers may change it without touching the registry. Its order
        // follows the map's iteration and is not specified.
        return new ArrayList<ServerSideScmImplementation>(mapScmSystemToServerImpl.values());
    }

    public static Set<IScmSystem> getScmSystemsWithServerScmImplementations() {
        HashSet<IScmSystem> result = new HashSet<IScmSystem>();
        for (ServerSideScmImplementation impl : getServerScmImplementations())
            result.add(impl.getScmSystem());

        return result;
    }
}
