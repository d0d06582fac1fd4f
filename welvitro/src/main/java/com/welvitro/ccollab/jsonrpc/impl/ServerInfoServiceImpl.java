/*
 * Answers questions about the running server: product edition, version, server build, minimum Java
 * client build, selected system settings and remote system integrations. Most methods read one
 * value from the product or engine and wrap it in an anonymous response that returns the captured
 * value. getSystemGlobalValues walks the requested names, turns each known one into a string from
 * SystemGlobals, and collects them in a map. Unknown names get an error text instead of failing
 * the call. Integrations are handed off to the admin remote system service.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.jsonrpc.impl.common.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationsResponse;
import com.welvitro.collaborator.json.interfaces.review.request.AccessPolicy;
import com.welvitro.collaborator.json.interfaces.serverinfo.request.SystemGlobalValuesRequest;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.EditionResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.MinimumJavaClientBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.ServerBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.VersionResponse;
import com.welvitro.collaborator.json.services.ServerInfoService;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get info about the server and the service being accessed.
 */
public class ServerInfoServiceImpl extends ServiceImpl implements ServerInfoService {
    @SuppressWarnings("unused")
    private static final Log log = LogFactory.getLog(ServerInfoServiceImpl.class);

    /**
     * Maps the feature token to a display name, for example "professional" to "Team". Any
     * unrecognized token falls back to "Community", as "free" does. A null token would make the
     * string switch throw NullPointerException.
     */
    public EditionResponse getEdition() {
        String mappedEditionStringFromToken = null;

        switch (Product.getFeatures().getToken()) {
            case "free":
                mappedEditionStringFromToken = "Community";
                break;
            case "enterprise":
                mappedEditionStringFromToken = "Enterprise";
                break;
            case "professional":
                mappedEditionStringFromToken = "Team";
                break;
            default:
                mappedEditionStringFromToken = "Community";  
                break;
        }

        // The switch assigns the variable more than once, so it is not effectively final; this
        // final copy is what lets the anonymous class capture it.
        final String edition = mappedEditionStringFromToken;

        return new EditionResponse() {
            @Override
            public String getEdition() {
                return edition;
            }
        };
    }

    /**
     * The version is read once at call time, so later calls on the response always return this
     * same value.
     */
    public VersionResponse getVersion() {
        final String version = getCollabService().getProductVersion();
        return new VersionResponse() {
            @Override
            public String getVersion() {
                return version;
            }
        };
    }

    /**
     * The int is captured here and autoboxed to Integer when the getter returns it.
     */
    public ServerBuildResponse getServerBuild() {
        final int serverBuild = getEngine().getServerBuild();
        return new ServerBuildResponse() {
            @Override
            public Integer getServerBuild() {
                return serverBuild;
            }
        };
    }

    /**
     * Read once from the engine and autoboxed to Integer by the getter, as with the server build.
     */
    public MinimumJavaClientBuildResponse getMinimumJavaClientBuild() {
        final int minimumJavaClientBuild = getEngine().getMinimumJavaClientBuild();
        return new MinimumJavaClientBuildResponse() {
            @Override
            public Integer getMinimumJavaClientBuild() {
                return minimumJavaClientBuild;
            }
        };
    }

    
    /**
     * Each requested name is handled on its own and becomes a key in the result, and every value
     * is turned into a string. An empty name list gives an empty map, and a repeated name just
     * writes the same key again. A null list would fail in the for loop.
     */
    public SystemGlobalValuesResponse getSystemGlobalValues(SystemGlobalValuesRequest request) {
        
        SystemGlobals globals = getEngine().getSystemGlobals();

        Map<String, String> responseMap = new HashMap<String, String>();
       
        // The map is keyed by the exact requested name, so a client finds each answer under the
        // name it sent.
        for ( String settingName : request.getSystemGlobalValuesNames() ) {
            switch (settingName) {
                case "license-company-key":
                    responseMap.put("license-company-key", globals.getLicenseCompanyKey());
                    break;
                case "license-node-id":
                    responseMap.put("license-node-id", globals.getServerLicenseNodeIDString());
                    break;
                case "license-fixed-seats":
                    responseMap.put("license-fixed-seats", Integer.toString(globals.getLicenseFixedUsers()));
                    break;
                case "license-floating-seats":
                    responseMap.put("license-floating-seats", Integer.toString(globals.getLicenseFloatingUsers()));
                    break;
                case "license-expiration-date":
                    responseMap.put("license-expiration-date", globals.getLicenseExpirationDate());
                    break;
                case "allow-sysadmin-reviews":
                    // Uses settingName as the key; inside this case it always equals the literal
                    // "allow-sysadmin-reviews".
                    responseMap.put(settingName, Boolean.toString(globals.getAllowSysadminReviews()));
                    break;
                case "review-deadline-default":
                    // The default deadline is sent as decimal text, so 3 becomes "3".
                    int deadlineValue = globals.getReviewDeadlineDefault(); 
                    responseMap.put("review-deadline-default", String.valueOf(deadlineValue));
                    break;
                case "review-access-allowed":
                    // Each allowed ReviewAccess is turned into an AccessPolicy name, and the names
                    // are joined with commas. Their order follows the set's iteration order.
                    Set<ReviewAccess> allowedReviewSpecificAccess = globals.getAllowedReviewSpecificAccess();
                    
                    // Starts as null, so an empty set leaves "review-access-allowed" mapped to
                    // null rather than to an empty string.
                    String allowedAccessCodes = null;
                    
                    for(ReviewAccess reviewAccess : allowedReviewSpecificAccess) {
                        AccessPolicy accessPolicy;
                        switch (reviewAccess) {
                        case GROUP:
                            accessPolicy = AccessPolicy.GROUP;
                            break;
                        case ANYONE:
                            accessPolicy = AccessPolicy.ANYONE;
                            break;
                        case PARTICIPANTS:
                            accessPolicy = AccessPolicy.PARTICIPANTS;
                            break;
                        case GROUP_OR_PARTICIPANTS:
                            accessPolicy = AccessPolicy.GROUP_OR_PARTICIPANTS;
                            break;
                        // The names differ on the two sides: GROUP_PARTICIPANTS is reported as
                        // GROUP_AND_PARTICIPANTS.
                        case GROUP_PARTICIPANTS:
                            accessPolicy = AccessPolicy.GROUP_AND_PARTICIPANTS;
                            break;
                        default:
                            // Throwing here aborts the whole request, so no partial map is
                            // returned.
                            throw new JsonError("SystemGlobalValuesResponse", "Unknown ReviewAccess enum member.");
                        }

                        // For the set {GROUP, ANYONE} the first pass gives "GROUP" and the second
                        // gives "GROUP,ANYONE". The char plus String makes a String, so this
                        // concatenates and does no arithmetic.
                        if(allowedAccessCodes != null) {
                            allowedAccessCodes += ',' + accessPolicy.name();
                        } else {
                            allowedAccessCodes= accessPolicy.name();
                        }
                    }

                    responseMap.put("review-access-allowed", allowedAccessCodes);
                    break;
                default:
                    // An unknown name gets this fixed text under its own key, so one bad name does
                    // not spoil the other answers.
                    responseMap.put(settingName, "ERROR: setting not found or access denied.");
                    break;
            }
        }
        // Built through JsonUtils.create rather than an anonymous class because the map is
        // supplied through a setter.
        SystemGlobalValuesResponse response = JsonUtils.create(SystemGlobalValuesResponse.class);

        response.setSystemGlobalValues(responseMap);

        return response;
    }

    public RemoteSystemIntegrationsResponse getRemoteSystemIntegrations(RemoteSystemIntegrationsRequest req) {
        // The request goes to the admin remote system service unchanged, and its response is
        // returned as is.
        return getAdminRemoteSystemService().getIntegrations(req);
    } 

}
