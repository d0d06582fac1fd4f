/*
 * Turns a remote system's stored kind and JSON config into REST calls against its host for two
 * admin actions: a connection test and webhook registration. Both go through Repository, which
 * derives the API address and a client with the configured credentials from the repository's web
 * address. Jira and Azure work-item systems are the exception: they are tested differently and get
 * no webhook. updateWebhook builds a host-specific hook body and replaces a hook already aimed at
 * the same URL, or adds one, so running it again does not pile up duplicates. Azure instead gets
 * one subscription per missing event type. PullRequestProcessor also uses Repository for its own
 * calls.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service.BitbucketSaasEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.service.GitLabEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService;
import com.welvitro.util.Strings;

/**
 * The calls to each kind of remote system the admin pages make: checking that the system answers
 * to the configured account, and pointing the repository's webhook at this server.
 */
final class RemoteSystemHosts
{
    /**
     * These are the event names each kind's hook subscribes to, sent as given in the hook body.
     * GitLab has no list and takes boolean switches instead.
     */
    private static final String[] GITHUB_EVENTS = { "push", "pull_request", "commit_comment", "pull_request_review_comment", "issue_comment", "status" };
    private static final String[] BITBUCKET_EVENTS = { "repo:push", "repo:commit_comment_created", "pullrequest:created", "pullrequest:updated",
                                                       "pullrequest:fulfilled", "pullrequest:rejected", "pullrequest:comment_created" };
    private static final String[] BITBUCKET_SERVER_EVENTS = { "repo:refs_changed", "repo:comment:added", "pr:opened", "pr:from_ref_updated",
                                                              "pr:merged", "pr:declined", "pr:comment:added" };
    private static final String[] AZURE_EVENTS = { "git.push", "git.pullrequest.created", "git.pullrequest.updated", "git.pullrequest.merged",
                                                   "ms.vss-code.git-pullrequest-comment-event" };

    private RemoteSystemHosts()
    {
    }

    /** The path under the server's external URL where the kind's webhook events arrive. */
    static String getWebhookPath( RemoteSystemToken token )
    {
        // Both Bitbucket kinds share one path. GITHUB_POLLING and every non-repository kind get an
        // IllegalArgumentException.
        switch ( token )
        {
            case GITHUB:
                return "services/webhooks/github";
            case GITLAB:
                return "services/webhooks/gitlab";
            case BITBUCKET:
            case BITBUCKET_SERVER:
                return "services/webhooks/bitbucket";
            case AZURE_GIT:
                return "services/webhooks/azure/git";
            default:
                throw new IllegalArgumentException( token + " gets no webhook events" );
        }
    }

    /** Fails unless the system answers to its account (for a repository host: shows the repository). */
    static void testConnection( RemoteSystem remoteSystem ) throws RemoteSystemIntegrationException
    {
        RemoteSystemToken token = RemoteSystemToken.valueOf( remoteSystem.getToken() );
        RemoteSystemConfig config = remoteSystem.getJsonConfig();
        // A system saved without a config fails with a readable message before any kind-specific
        // check.
        if ( config == null )
            throw new RemoteSystemIntegrationException( "The remote system is not configured yet" );
        // Jira systems are checked by JiraService, and Azure work-item systems by listing their
        // projects with basic credentials. Every other config is treated as a repository host.
        if ( config instanceof JiraConfigJson )
            new JiraService().checkConnection( (JiraConfigJson) config );
        else if ( config instanceof AzureWorkItemConfig )
        {
            AzureWorkItemConfig workItemConfig = (AzureWorkItemConfig) config;
            RemoteSystemHttpClient.basic( workItemConfig.getUser(), workItemConfig.getPassword() )
                .get( trimSlash( workItemConfig.getUrl() ) + "/_apis/projects?" + AzureGitEasyAddHelper.API_VERSION );
        }
        else
        {
            Repository repository = new Repository( token, (PrRemoteSystemConfig) config );
            // The test is a successful GET of the repository's own API address. organizationUrl is
            // set only for Azure Git, which is the only kind that gets the api-version query.
            repository.client.get( repository.organizationUrl == null ? repository.apiUrl : repository.apiUrl + "?" + AzureGitEasyAddHelper.API_VERSION );
        }
    }

    /** Creates the repository's webhook to the URL, or brings the one there is up to date. */
    static void updateWebhook( RemoteSystem remoteSystem, String webhookUrl ) throws RemoteSystemIntegrationException
    {
        RemoteSystemToken token = RemoteSystemToken.valueOf( remoteSystem.getToken() );
        // Only pull-request host configurations can carry a webhook, so any other config, or none
        // at all, fails here.
        if ( !( remoteSystem.getJsonConfig() instanceof PrRemoteSystemConfig ) )
            throw new RemoteSystemIntegrationException( "The remote system is not configured yet" );
        PrRemoteSystemConfig config = (PrRemoteSystemConfig) remoteSystem.getJsonConfig();
        Repository repository = new Repository( token, config );
        // An empty secret counts as none, and each kind then leaves its secret field out of the
        // hook.
        String secret = Strings.isNullOrEmpty( config.getSecretToken() ) ? null : config.getSecretToken();
        Map<String, Object> hook = new LinkedHashMap<String, Object>();
        switch ( token )
        {
            case GITHUB:
            {
                Map<String, Object> hookConfig = new LinkedHashMap<String, Object>();
                hookConfig.put( "url", webhookUrl );
                hookConfig.put( "content_type", "json" );
                hookConfig.put( "insecure_ssl", "0" );
                if ( secret != null )
                    hookConfig.put( "secret", secret );
                hook.put( "name", "web" );
                hook.put( "active", true );
                hook.put( "events", GITHUB_EVENTS );
                hook.put( "config", hookConfig );
                // Every existing hook that points at the same URL is deleted before the new one is
                // posted, so repeated runs do not leave several GitHub hooks for this server.
                for ( JsonNode existing : repository.client.get( repository.apiUrl + "/hooks" ) )
                    if ( webhookUrl.equals( existing.path( "config" ).path( "url" ).asText() ) )
                        repository.client.send( "DELETE", repository.apiUrl + "/hooks/" + existing.path( "id" ).asText(), null );
                repository.client.send( "POST", repository.apiUrl + "/hooks", hook );
                return;
            }
            case GITLAB:
            {
                hook.put( "url", webhookUrl );
                hook.put( "push_events", true );
                hook.put( "merge_requests_events", true );
                hook.put( "note_events", true );
                hook.put( "enable_ssl_verification", true );
                if ( secret != null )
                    hook.put( "token", secret );
                // GitLab returns its hooks as a top-level array with url and id fields, and takes
                // event switches plus an optional token instead of an event list.
                putOrPost( repository, repository.apiUrl + "/hooks", repository.client.get( repository.apiUrl + "/hooks" ), "url", "id", webhookUrl, hook );
                return;
            }
            case BITBUCKET:
            {
                hook.put( "description", "Code review" );
                hook.put( "url", webhookUrl );
                hook.put( "active", true );
                hook.put( "events", BITBUCKET_EVENTS );
                if ( secret != null )
                    hook.put( "secret", secret );
                // Bitbucket returns its hooks under values and identifies them by uuid, so the
                // update address uses the uuid.
                putOrPost( repository, repository.apiUrl + "/hooks", repository.client.get( repository.apiUrl + "/hooks" ).path( "values" ), "url",
                           "uuid", webhookUrl, hook );
                return;
            }
            case BITBUCKET_SERVER:
            {
                hook.put( "name", "Code review" );
                hook.put( "url", webhookUrl );
                hook.put( "active", true );
                hook.put( "events", BITBUCKET_SERVER_EVENTS );
                // Bitbucket Server expects the secret nested inside a configuration object.
                if ( secret != null )
                    hook.put( "configuration", java.util.Collections.singletonMap( "secret", secret ) );
                putOrPost( repository, repository.apiUrl + "/webhooks", repository.client.get( repository.apiUrl + "/webhooks" ).path( "values" ),
                           "url", "id", webhookUrl, hook );
                return;
            }
            case AZURE_GIT:
            {
                JsonNode azureRepository = repository.client.get( repository.apiUrl + "?" + AzureGitEasyAddHelper.API_VERSION );
                // The repository is fetched first because subscriptions are matched and created by
                // its id and its project's id, not by name.
                String repositoryId = azureRepository.path( "id" ).asText();
                String subscriptionsUrl = repository.organizationUrl + "/_apis/hooks/subscriptions?" + AzureGitEasyAddHelper.API_VERSION;
                List<String> missing = new ArrayList<String>( Arrays.asList( AZURE_EVENTS ) );
                // Subscriptions are listed for the whole organization. One counts as present only
                // when it targets both this URL and this repository, and its event type is then
                // struck from missing. For example, with git.push and git.pullrequest.created
                // already there, only the other three are posted.
                for ( JsonNode existing : repository.client.get( subscriptionsUrl ).path( "value" ) )
                    if ( webhookUrl.equals( existing.path( "consumerInputs" ).path( "url" ).asText() )
                         && repositoryId.equals( existing.path( "publisherInputs" ).path( "repository" ).asText() ) )
                        missing.remove( existing.path( "eventType" ).asText() );
                // Each missing event type gets its own subscription, and existing subscriptions
                // are left unchanged.
                for ( String eventType : missing )
                {
                    Map<String, Object> publisherInputs = new LinkedHashMap<String, Object>();
                    publisherInputs.put( "projectId", azureRepository.path( "project" ).path( "id" ).asText() );
                    publisherInputs.put( "repository", repositoryId );
                    Map<String, Object> subscription = new LinkedHashMap<String, Object>();
                    subscription.put( "publisherId", "tfs" );
                    subscription.put( "eventType", eventType );
                    subscription.put( "resourceVersion", "1.0" );
                    subscription.put( "consumerId", "webHooks" );
                    subscription.put( "consumerActionId", "httpRequest" );
                    subscription.put( "publisherInputs", publisherInputs );
                    subscription.put( "consumerInputs", java.util.Collections.singletonMap( "url", webhookUrl ) );
                    repository.client.send( "POST", subscriptionsUrl, subscription );
                }
                return;
            }
            default:
                throw new RemoteSystemIntegrationException( token.getTitle() + " gets no webhook events" );
        }
    }

    /** Replaces the hook (of the listed ones) with the URL when there is one, else adds the hook. */
    private static void putOrPost( Repository repository, String hooksUrl, JsonNode existingHooks, String urlField, String idField, String webhookUrl,
                                   Map<String, Object> hook ) throws RemoteSystemIntegrationException
    {
        // Only the first hook with the same URL is replaced. When there is none, a new hook is
        // posted.
        for ( JsonNode existing : existingHooks )
            if ( webhookUrl.equals( existing.path( urlField ).asText() ) )
            {
                // The id is URL-encoded so that it stays a single path segment.
                repository.client.send( "PUT", hooksUrl + "/" + RemoteSystemHttpClient.encode( existing.path( idField ).asText() ), hook );
                return;
            }
        repository.client.send( "POST", hooksUrl, hook );
    }

    private static String trimSlash( String url )
    {
        return url == null ? "" : url.trim().replaceAll( "/+$", "" );
    }

    /** A hosted repository as its REST API addresses it, with a client signed in as the configured account. */
    static final class Repository
    {
        final RemoteSystemHttpClient client;
        /** The repository's own address in the API. */
        final String apiUrl;
        /** Azure DevOps only: the organization's (collection's) address. */
        String organizationUrl;

        Repository( RemoteSystemToken token, PrRemoteSystemConfig config ) throws RemoteSystemIntegrationException
        {
            String repo = trimSlash( config.getRepoUri() );
            if ( repo.isEmpty() || !repo.matches( "^https?://[^/]+/.+" ) )
                throw new RemoteSystemIntegrationException( "The repository URI is not set or is no web address: " + repo );
            String server = repo.replaceFirst( "^(https?://[^/]+)/.*$", "$1" );
            // The full name comes from the kind's URL converter. For GitLab it is URL-encoded into
            // a single path segment.
            String fullName = fullName( token, repo );
            switch ( token )
            {
                case GITHUB:
                case GITHUB_POLLING:
                    client = RemoteSystemHttpClient.bearer( config.getApiToken() );
                    apiUrl = GitHubEasyAddHelper.getApiUrl( server ) + "/repos/" + fullName;
                    break;
                case GITLAB:
                    client = RemoteSystemHttpClient.bearer( config.getApiToken() );
                    apiUrl = GitLabEasyAddHelper.getApiUrl( server ) + "/projects/" + RemoteSystemHttpClient.encode( fullName );
                    break;
                case BITBUCKET:
                    client = RemoteSystemHttpClient.basic( config.getUserName(), config.getApiToken() );
                    apiUrl = BitbucketSaasEasyAddHelper.getApiUrl() + "/repositories/" + fullName;
                    break;
                case BITBUCKET_SERVER:
                {
                    int projects = repo.indexOf( "/projects/" );
                    String[] keyAndSlug = fullName.split( "/" );
                    // The address must contain /projects/, and the full name must split into
                    // exactly two parts, which become the project key and the repository slug.
                    if ( projects < 0 || keyAndSlug.length != 2 )
                        throw new RemoteSystemIntegrationException( "Not the address of a Bitbucket Server repository (https://host/projects/KEY/repos/name): " + repo );
                    // With a user name set, the token is sent as the password with basic
                    // authentication. Without one, it is sent as a bearer token.
                    client = Strings.isNullOrEmpty( config.getUserName() ) ? RemoteSystemHttpClient.bearer( config.getApiToken() )
                        : RemoteSystemHttpClient.basic( config.getUserName(), config.getApiToken() );
                    apiUrl = repo.substring( 0, projects ) + "/rest/api/1.0/projects/" + keyAndSlug[0] + "/repos/" + keyAndSlug[1];
                    break;
                }
                case AZURE_GIT:
                {
                    int git = repo.indexOf( "/_git/" );
                    if ( git < 0 )
                        throw new RemoteSystemIntegrationException( "Not the address of an Azure DevOps Git repository (.../project/_git/name): " + repo );
                    String projectUrl = repo.substring( 0, git );
                    organizationUrl = projectUrl.substring( 0, projectUrl.lastIndexOf( '/' ) );
                    client = RemoteSystemHttpClient.basic( config.getUserName(), config.getApiToken() );
                    apiUrl = projectUrl + "/_apis/git/repositories/" + RemoteSystemHttpClient.encode( repo.substring( git + "/_git/".length() ) );
                    break;
                }
                default:
                    // Any other kind fails here with a message naming it, which both
                    // testConnection and updateWebhook pass on.
                    throw new RemoteSystemIntegrationException( token.getTitle() + " hosts no repositories" );
            }
        }

        private static String fullName( RemoteSystemToken token, String repo )
        {
            com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter converter = RemoteSystem.getUrlConverter( token );
            converter.setUrl( repo );
            return converter.getRepoFullName();
        }
    }
}
