/*
 * CDI producer of the application-scoped map injected where @CollaboratorServerProperties is used.
 * It opens an engine, reads the server license node ID from the system globals and returns a map
 * with the single entry "Node ID".
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

public final class CollaboratorServerPropertiesProvider {

    @Produces
    @ApplicationScoped
    @CollaboratorServerProperties
    public static Map<String, String> createCollaboratorServerProperties() {
        Engine engine = null;
        try {

            engine = CollabReusable.getEngine(null);

            SystemGlobals systemGlobals = engine.getSystemGlobals();
            String nodeID = systemGlobals.getServerLicenseNodeIDString();

            Map<String, String> collaboratorServerProperties = new HashMap<>();
            collaboratorServerProperties.put("Node ID", nodeID);

            return collaboratorServerProperties;
        }
        finally {
            // Once obtained, the engine is closed whether the method returns or throws; if
            // getEngine itself throws, engine is still null and nothing is closed.
            if (engine != null) {
                engine.close(true);
            }
        }
    }
}
