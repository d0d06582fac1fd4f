/*
 * Serves the admin JSON-RPC calls that list, create, edit, delete, test and switch on or off
 * remote system integrations. Each public method first checks the caller's admin rights, then
 * works through the engine from getEngine() and through RemoteSystemLifecycleManager, which saves,
 * deletes, tests connections and updates webhooks. Problems are reported through returnError with
 * a RequestError code. Listing masks apiToken values inside Bitbucket, GitHub and GitLab configs
 * before returning them, and bulk editing rewrites the config JSON text by regex before saving
 * each system. Status and global-setting changes are written to the shared SystemGlobals object.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemData;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.remotesystem.ReviewRemoteSystemType;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationCreateRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationDeleteRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationStatusRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsSettingsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationCreateResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationTestConnectionResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationUpdateWebhookResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationsResponse;
import com.welvitro.collaborator.json.services.admin.AdminRemoteSystemService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state of its own apart from the static logger; all data comes from the engine and
 * SystemGlobals on each call.
 */
public class AdminRemoteSystemServiceImpl extends ServiceImpl implements AdminRemoteSystemService {

  private final static Log log = LogFactory.getLog(AdminRemoteSystemServiceImpl.class);

  /**
   * Copies each matching data-model system into a JSON RemoteSystem field by field, replacing api
   * tokens in the config text with masked forms for the three Git hosting tokens.
   */
  public RemoteSystemIntegrationsResponse getIntegrations(RemoteSystemIntegrationsRequest req) {
    checkRemoteSystemAdmin();
    RemoteSystemIntegrationsResponse response =
      JsonUtils.create(RemoteSystemIntegrationsResponse.class);

    Boolean isEnabledOnly = req.isEnabledOnly();
    // A missing flag or true asks only for active systems, for example enabledOnly=null gives
    // active=true, while false gives null so the active state is not used as a filter.
    Boolean active = (isEnabledOnly == null || isEnabledOnly) ? true : null;
    List<RemoteSystem> remoteSystems = getEngine().remoteSystemsFind(300000, req.getToken(), req.getIds(), null, active);
    List<com.welvitro.collaborator.json.interfaces.remotesystem.RemoteSystem> systems = new ArrayList<>();

    // The non-greedy group stops at the first closing quote, so in {"apiToken":"abc","x":"y"}
    // group 1 is abc rather than the rest of the text.
    Pattern apiTokenPattern = Pattern.compile("\"apiToken\":\"(.*?)\"");
    // Shared across all systems in this call, so a token that appears in several configs is masked
    // only once.
    Map<String, String> maskedByToken = new HashMap<>();

    for (RemoteSystem dmRS : remoteSystems) {

      com.welvitro.collaborator.json.interfaces.remotesystem.RemoteSystem rs =
          JsonUtils.create(com.welvitro.collaborator.json.interfaces.remotesystem.RemoteSystem.class);

      rs.setId(dmRS.getId());
      rs.setToken(dmRS.getToken());
      rs.setTitle(dmRS.getTitle());

      // Both valueOf calls match constants by name and throw IllegalArgumentException if the
      // stored type has no constant of that name in either enum.
      RemoteSystemType remoteSystemType = RemoteSystemType.valueOf(dmRS.getType());
      rs.setType(ReviewRemoteSystemType.valueOf(remoteSystemType.name()));
      String config = dmRS.getConfig();

      // Only these three tokens have their configs masked; configs of every other system are
      // returned as stored.
      if(RemoteSystemToken.BITBUCKET.name().equals(dmRS.getToken())
         || RemoteSystemToken.GITHUB.name().equals(dmRS.getToken())
         || RemoteSystemToken.GITLAB.name().equals(dmRS.getToken())) {

        Matcher matcher = apiTokenPattern.matcher(dmRS.getConfig());

        while(matcher.find()) {
          String token = matcher.group(1);
          String masked;
          if(maskedByToken.containsKey(token)) {
            masked = maskedByToken.get(token);
          } else {
            // The masked form is computed by ValidateBeanHtmlUtils and cached under the raw token
            // for later matches.
            masked = ValidateBeanHtmlUtils.calculateHiddenText(token, 2, token.length() - 2);
            maskedByToken.put(token, masked);
          }
          config = config.replaceAll(apiTokenPattern.toString(), "\"apiToken\":\"" + masked + "\"");
        }
      }
      rs.setConfig(config);
      systems.add(rs);
    }
    response.setRemoteSystemIntegrations(systems);
    return response;
  }

  public RemoteSystemIntegrationCreateResponse createIntegration(RemoteSystemIntegrationCreateRequest req) {
    checkRemoteSystemAdmin();
    RemoteSystemIntegrationCreateResponse response = JsonUtils.create(RemoteSystemIntegrationCreateResponse.class);
    // Upper-casing lets the request send the token in any case, so github resolves to GITHUB; an
    // unknown name makes valueOf throw IllegalArgumentException.
    RemoteSystemToken token = RemoteSystemToken.valueOf(req.getToken().toUpperCase());
    try {
      // Passing no existing system and false makes this a create, in contrast to editIntegration,
      // which passes the loaded system and true.
      RemoteSystem remoteSystem = RemoteSystemLifecycleManager.saveOrUpdate(getAuthedUser(), token, req.getTitle(), req.getConfig(),
                                                                            getEngine(), null, false);
      response.setId(remoteSystem.getId());
    } catch (IOException e) {
      // The IOException message goes back to the caller, and the response id is left unset.
      returnError("RequestError", e.getMessage());
    }
    return response;
  }


  public void editIntegration(RemoteSystemIntegrationEditRequest req) {
    checkRemoteSystemAdmin();
    // A request with neither a title nor a config would change nothing, so it returns before any
    // lookup.
    if (StringUtils.isBlank(req.getTitle()) && StringUtils.isBlank(req.getConfig())) {
      return;
    }
    RemoteSystem remoteSystem = (RemoteSystem) getEngine().loadById(RemoteSystemData.class, req.getId());
    // An inactive system is reported the same way as a missing id.
    if (remoteSystem == null || !remoteSystem.isActive()) {
      returnError("RequestError", "No such remote system id: " + req.getId());
    }
    try {
      // The token stored on the system, not a request value, chooses the system type, so an edit
      // cannot change the type.
      RemoteSystemLifecycleManager.saveOrUpdate(getAuthedUser(), RemoteSystemToken.valueOf(remoteSystem.getToken()), req.getTitle(),
                                                req.getConfig(), getEngine(), remoteSystem, true);
    } catch (IOException e) {
      returnError("RequestError", "Error while parsing config");
    }
  }

  /**
   * Applies each key and value in params to the config of every active system in ids, saving after
   * each property and collecting all failures into one error at the end.
   */
  public void editIntegrations(RemoteSystemIntegrationsEditRequest req) {
    checkRemoteSystemAdmin();

    if (req.getParams() == null || req.getParams().isEmpty()) {
      returnError("RequestError", "Update parameters were not specified");
    }

    List<String> failures = Lists.newArrayList();  // list of failures errors/messages string

    // The id list is joined into one comma-separated string, for example [3, 7] becomes "3,7".
    final String ids = req.getIds() == null ? null : Joiner.on(",").join(req.getIds());
    final List<RemoteSystem> remoteSystems = getEngine().remoteSystemsFind(0, null, ids, null, true);

    for (final RemoteSystem remoteSystem : remoteSystems) {
      String config = remoteSystem.getConfig();

      // Changes build up in config, so the save for a later property also carries every earlier
      // change to the same system.
      for (Map.Entry<String, Object> param : req.getParams().entrySet()) {
        String property = param.getKey();
        Object value = param.getValue();
        // String values are passed through Strings.quote before insertion; other values are
        // inserted through their string form, such as 80 or true.
        value = (value instanceof String) ? Strings.quote(value.toString()) : value;

        // Group 1 captures the key with its colon and group 2 the old value, either a quoted
        // string without inner quotes or unquoted text up to a comma, quote or brace; with
        // property port and value 81, {"url":"a","port":80} becomes {"url":"a","port":81}.
        Pattern pattern = Pattern.compile("(\"" + property + "\":)(\"[^\"]*\"|[^\",}]+)");
        Matcher matcher = pattern.matcher(config);

        if (matcher.find()) {
          // quoteReplacement keeps any $ or backslash in the new value from being read as group
          // references by replaceFirst.
          config = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + value));
          List<String> errors = RemoteSystemLifecycleManager.saveOrUpdateWithErrors(getAuthedUser(),
              RemoteSystemToken.valueOf(remoteSystem.getToken()),
              remoteSystem.getTitle(), config, getEngine(), remoteSystem, true);

          if (errors.isEmpty()) {
            log.info("Updated remote system with id=" + remoteSystem.getId() + ", set "
                + Strings.quote(property));
          } else {
            errors.forEach(error -> failures.add(remoteSystem.getId() + ": " + error));
          }

        } else {
          // A property the config does not contain is recorded as a failure and nothing is saved
          // for it.
          failures.add(remoteSystem.getId() + ": '" + property + "' is not valid param");
        }
      }
    }

    if (!failures.isEmpty()) {
      // Failures are joined as "id: message" entries separated by "; ", e.g. "Remote systems were
      // not updated: 5: 'x' is not valid param".
      returnError("RequestError", "Remote systems were not updated: " + Joiner.on("; ").join(failures));
    }
  }

  public void deleteIntegration(RemoteSystemIntegrationDeleteRequest req) {
    checkRemoteSystemAdmin();
    List<String> errors = RemoteSystemLifecycleManager.deleteRemoteSystem(getAuthedUser(), req.getId(), getEngine());
    if (!errors.isEmpty()) {
      // Only the first error returned by the lifecycle manager reaches the caller.
      returnError("RequestError", errors.get(0));
    }
  }

  public void setIntegrationStatus(RemoteSystemIntegrationStatusRequest req) {
      checkAdmin();

      Boolean status = req.getStatus();
      RemoteSystemToken token = RemoteSystemToken.valueOf(req.getRemoteSystemToken());
      SystemGlobals systemGlobals = getEngine().getSystemGlobals();

      // Bitbucket and Bitbucket Server share one enable flag, so either token switches both.
      if(RemoteSystemToken.BITBUCKET.equals(token) || RemoteSystemToken.BITBUCKET_SERVER.equals(token)) {
        systemGlobals.setEnableBitbucketIntegration(status);
      }
      if (RemoteSystemToken.GITHUB.equals(token)) {
        systemGlobals.setEnableGitHubIntegration(status);
      }
      if(RemoteSystemToken.GITLAB.equals(token)) {
        systemGlobals.setEnableGitLabIntegration(status);
      }
      if (RemoteSystemToken.JIRA.equals(token)) {
        systemGlobals.setEnableJiraIntegration(status);
      }
      if (RemoteSystemToken.JIRA_LEGACY.equals(token)) {
        systemGlobals.setEnableJiraLegacyIntegration(status);
      }
      if (RemoteSystemToken.TFS.equals(token)) {
        systemGlobals.setEnableTfsIntegration(status);
      }
    if(RemoteSystemToken.AZURE_GIT.equals(token)) {
        systemGlobals.setEnableAzureGitIntegration(status);
    }
    // The cache is restarted for every request, including tokens that match none of the flags
    // above.
    RemoteSystemApiService.restartCache(getEngine());
  }

  public RemoteSystemIntegrationTestConnectionResponse testConnection(HasId request) {
    checkRemoteSystemAdmin();
    RemoteSystemIntegrationTestConnectionResponse response = JsonUtils.create(RemoteSystemIntegrationTestConnectionResponse.class);
    RemoteSystem remoteSystem = validateRequestAndGetRemoteSystem(request);
    List<String> errors = RemoteSystemLifecycleManager.testConnection(remoteSystem);
    // An empty error list means success, so a fixed success message is returned in its place.
    response.setMessages(errors.isEmpty() ? Lists.newArrayList("Connection was successful") : errors);
    return response;
  }

  public RemoteSystemIntegrationUpdateWebhookResponse updateWebhook(HasId request) {
    checkRemoteSystemAdmin();
    RemoteSystemIntegrationUpdateWebhookResponse response = JsonUtils.create(RemoteSystemIntegrationUpdateWebhookResponse.class);
    RemoteSystem remoteSystem = validateRequestAndGetRemoteSystem(request);
    List<String> errors = RemoteSystemLifecycleManager.updateWebhooks(remoteSystem);
    response.setMessages(errors.isEmpty() ? Lists.newArrayList("Webhook was successfully updated") : errors);
    return response;
  }

  public void editGlobalSettings(RemoteSystemIntegrationsSettingsRequest request) {
    checkAdmin();

    SystemGlobals systemGlobals = getEngine().getSystemGlobals();

    // Each setting whose request field is null is left unchanged.
    if( request.getIsRemoteSystemLoggingEnabled() != null) {
        systemGlobals.setRemoteSystemLoggingEnabled(request.getIsRemoteSystemLoggingEnabled());
    }
    if( request.getIsGroupSyncEnabled() != null) {
        systemGlobals.setRemoteSystemGroupsSyncEnabled(request.getIsGroupSyncEnabled());
    }
    if ( request.getAllowUsersToConfigureRemoteSystems() != null) {
        systemGlobals.setRemoteSystemUserAdminsEnabled(request.getAllowUsersToConfigureRemoteSystems());
    }
  }

  /**
   * Loads the system named by the request id, reporting an empty id, a missing system or an
   * inactive system as a RequestError.
   */
  private RemoteSystem validateRequestAndGetRemoteSystem(HasId request) {
    Integer id = request.getId();
    if(id == null) {
      returnError("RequestError", "Remote System id is empty");
    }
    RemoteSystem remoteSystem = (RemoteSystem) getEngine().loadById(RemoteSystemData.class, id);
    if (remoteSystem == null || !remoteSystem.isActive()) {
      returnError("RequestError", "No remote system with id: " + id);
    }
    return remoteSystem;
  }

}
