/*
 * Tests remote system records. Covers saving a repository-hosting system from JSON settings and
 * finding it again with its derived repo and server, duplicate detection, the
 * keep-unless-overwritten rule and deletion. Also covers edit-form round trips for GitLab and
 * Azure Git settings, per-server remote user names and repository full names taken from URLs.
 * Covers calls against the local repository-host process as well: listing repositories, testing a
 * connection, setting a webhook and loading Jira projects. Each test uses a fresh embedded
 * database through newEngine, and the save check is repeated on MariaDB when one is reachable.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.controllers.remotesystems.forms.RemoteSystemEditForm;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitlabAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitlabAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputSelect;
import com.welvitro.linecount.StrictLinesCounter;

class RemoteSystemTest
{
    private static Engine newEngine() throws Exception
    {
        return newEngine( DatabaseSupport.newEmbeddedDatabase() );
    }

    private static Engine newEngine( Connection database ) throws Exception
    {
        return RemoteSystemTestSupport.newEngine( database );
    }

    /** A repository added the easy-add way is listed on the admin page, with its kind and settings, and a second one of the same repository is a duplicate. */
    @Test
    void savedSystemIsFoundWithItsSettings() throws Exception
    {
        savedSystemIsFoundWithItsSettings( newEngine() );
    }

    /** The same on MariaDB (the MySQL schema), when one runs on localhost. */
    @Test
    void savedSystemIsFoundWithItsSettingsOnMariaDb() throws Exception
    {
        // newMariaDbOrNull gives null when no server answers. The assumption then skips the test
        // instead of failing it, and the connection is released in finally.
        final Connection mariaDb = DatabaseSupport.newMariaDbOrNull();
        Assumptions.assumeTrue( mariaDb != null, "no MariaDB on localhost:3306" );
        try
        {
            savedSystemIsFoundWithItsSettings( newEngine( mariaDb ) );
        }
        finally
        {
            DatabaseSupport.releaseMariaDb();
        }
    }

    private static void savedSystemIsFoundWithItsSettings( Engine engine ) throws Exception
    {
        // The URI is given with a trailing slash, and the stored repo below has none. The reopen
        // string is parsed into one flag per trigger.
        final PrRemoteSystemConfig easyAdded = RemoteSystem.getEmptyConfig( RemoteSystemToken.GITHUB )
            .repoURI( "https://github.com/acme/widgets/" ).apiToken( "t0ken" ).branch( "main" ).reopenReview( "PR_UPDATE:true;COMMENT:false" );
        easyAdded.setSyncGroups( true );
        // saveOrUpdate takes the settings as JSON text, so the builder result is serialized first.
        final String config = new ObjectMapper().writeValueAsString( easyAdded );
        // No existing system is passed, so a new one is created. The same call with an existing
        // system and false is refused further down.
        final RemoteSystem saved = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "acme/widgets", config, engine, null, true );
        // A Jira system with no settings. It is the only one of type WORKITEM, which the type
        // filter below relies on.
        RemoteSystemLifecycleManager.createEmpty( null, RemoteSystemToken.JIRA, RemoteSystemToken.JIRA.getTitle(), engine );
        // Dropping the saved object from the cache makes the find below read the stored row, so
        // the checks cover what was written.
        engine.purgeFromCache( Collections.singletonList( saved ) );

        final List<RemoteSystem> all = engine.remoteSystemsFind( 1000, null, null, null );
        assertEquals( 2, all.size() );
        final RemoteSystem found = all.get( 0 );
        assertEquals( saved.getId(), found.getId() );
        assertEquals( "GITHUB", found.getToken() );
        assertEquals( "PR", found.getType() );
        // The repo is the URI without its trailing slash. The server is only the scheme and the
        // host.
        assertEquals( "https://github.com/acme/widgets", found.getRepo() );
        assertEquals( "https://github.com", found.getServer() );
        final PrRemoteSystemConfig settings = (PrRemoteSystemConfig) found.getJsonConfig();
        assertEquals( "t0ken", settings.getApiToken() );
        assertTrue( settings.getReopenReview().getProperties().get( ReviewReopenTrigger.PR_UPDATE ) );
        assertFalse( settings.getReopenReview().getProperties().get( ReviewReopenTrigger.COMMENT ) );
        assertTrue( settings.isSyncGroups() );
        assertNull( all.get( 1 ).getJsonConfig(), "created empty" );
        assertEquals( 1, engine.remoteSystemsFind( 1000, null, null, RemoteSystemType.WORKITEM.name() ).size() );
        // The lookup ignores the case of the host and a trailing slash. It returns the very
        // instance that the find put in the cache.
        assertSame( found, engine.remoteSystemByRepo( "https://GitHub.com/acme/widgets/" ) );
        assertTrue( RemoteSystemLifecycleManager.findDuplicateRemoteSystem( found ).isEmpty() );

        // An existing system passed with false gives one error and is left unchanged.
        final List<String> errors = RemoteSystemLifecycleManager.saveOrUpdateWithErrors( null, RemoteSystemToken.GITHUB, "again", config, engine, found, false );
        assertEquals( 1, errors.size(), "an existing system is kept unless overwritten" );
        // A second system with the same settings under another name is created.
        // findDuplicateRemoteSystem then reports the other one.
        final RemoteSystem copy = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "copy", config, engine, null, true );
        assertEquals( 1, RemoteSystemLifecycleManager.findDuplicateRemoteSystem( copy ).size() );
        // Malformed JSON surfaces as an IOException rather than a saved record.
        assertThrows( IOException.class, () -> RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "bad", "{", engine, null, true ) );

        RemoteSystemLifecycleManager.deleteRemoteSystem( null, copy );
        assertNull( engine.loadEngineObjectById( RemoteSystem.class, copy.getId() ) );
        // A system that never had a webhook reports "Not configured" with nothing appended.
        assertEquals( "Not configured", RemoteSystemLifecycleManager.getWebhookStatus( found ) );
    }

    /**
     * A GitLab system's edit page offers its review-end actions as GitLab's choices with the stored
     * one selected, and a save keeps the chosen name; the page shows the other settings too.
     */
    @Test
    void editPageOffersTheHostsPullRequestActions() throws Exception
    {
        final Engine engine = newEngine();
        // The stored JSON chooses SQUASH and CLOSE, so the form must show those names as its
        // selected items.
        final RemoteSystem gitlab = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITLAB, "acme/widgets",
            "{\"repoUri\":\"https://gitlab.com/acme/widgets\",\"autoMerge\":\"SQUASH\",\"autoClose\":\"CLOSE\",\"syncGroups\":true}", engine, null, true );
        final RemoteSystemEditForm form = new RemoteSystemEditForm( engine, gitlab, "repoHostingConfig" );
        final InputSelect<?> autoMerge = (InputSelect<?>) form.getInputByName( "auto-merge" );
        // The select offers every GitlabAutoMerge value, in declaration order.
        assertEquals( Arrays.asList( GitlabAutoMerge.values() ), autoMerge.getItems() );
        assertEquals( GitlabAutoMerge.SQUASH, autoMerge.getValueItem() );
        assertEquals( Arrays.asList( GitlabAutoClose.values() ), ( (InputSelect<?>) form.getInputByName( "auto-close" ) ).getItems() );
        // The sync-groups box starts from the stored true, so saving the form does not reset it.
        assertTrue( ( (InputBoolean) form.getInputByName( "sync-groups" ) ).getDefaultValueBoolean() ); // the page shows every setting, so a save keeps it

        // The select is set through the value string of NONE. Copying the fields back stores the
        // item's name, and a new form reads NONE again.
        autoMerge.setValue( GitlabAutoMerge.NONE.getValue() );
        form.copyFieldsIntoRemoteSystem();
        assertEquals( "NONE", ( (PrRemoteSystemConfig) gitlab.getJsonConfig() ).getAutoMerge() );
        assertEquals( GitlabAutoMerge.NONE, ( (InputSelect<?>) new RemoteSystemEditForm( engine, gitlab, "repoHostingConfig" ).getInputByName( "auto-merge" ) ).getValueItem() );
    }

    /**
     * An Azure DevOps Git system added the easy-add way shows its "Reopen a review when" ticks on its edit page, and a
     * save keeps them; a comment on a commit still never reopens a review there.
     */
    @Test
    void azureGitEditPageKeepsReopenReview() throws Exception
    {
        final Engine engine = newEngine();
        final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.AZURE_GIT )
            .repoURI( "https://dev.azure.com/acme/widgets/_git/widgets" ).reopenReview( "PR_UPDATE:true;COMMENT:false" ) );
        final RemoteSystem azure = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.AZURE_GIT, "acme/widgets/widgets", config, engine, null, true );
        final RemoteSystemEditForm form = new RemoteSystemEditForm( engine, azure, "repoHostingConfig" );
        // The form shows the stored trigger string exactly as it was saved.
        assertEquals( "PR_UPDATE:true;COMMENT:false", form.getInputByName( "reopen-review" ).getValue() );

        form.copyFieldsIntoRemoteSystem();
        final Map<ReviewReopenTrigger, Boolean> kept = ( (PrRemoteSystemConfig) azure.getJsonConfig() ).getReopenReview().getProperties();
        // COMMIT_COMMENT is not in the stored string but comes back false after the save, next to
        // the two kept values.
        assertEquals( Arrays.asList( true, false, false ), Arrays.asList( kept.get( ReviewReopenTrigger.PR_UPDATE ), kept.get( ReviewReopenTrigger.COMMENT ),
                                                                          kept.get( ReviewReopenTrigger.COMMIT_COMMENT ) ) );
    }

    /** A user's names on a server: replaced as a whole, and one name belongs to one user per server. */
    @Test
    void remoteUserNamesAreUniquePerServer() throws Exception
    {
        final Engine engine = newEngine();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        // A map from server URL to one user's names on that server. Each set call replaces that
        // user's whole mapping.
        final Map<String, Collection<String>> names = new HashMap<String, Collection<String>>();
        names.put( "https://github.com", Arrays.asList( "alice-gh", "Alice Doe" ) );
        engine.setUserRemoteUserMapping( alice, names );

        assertEquals( 2, engine.getUserRemoteUserMapping( alice, null ).get( "https://github.com" ).size() );
        // The check passes for the name's own user, fails for another user on the same server and
        // passes on another server.
        assertTrue( engine.checkRemoteUserUniquiness( "https://github.com", "alice-gh", alice.getId() ), "her own name" );
        assertFalse( engine.checkRemoteUserUniquiness( "https://github.com", "alice-gh", bob.getId() ) );
        assertTrue( engine.checkRemoteUserUniquiness( "https://gitlab.com", "alice-gh", bob.getId() ), "another server" );

        final RemoteSystem github = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "acme/widgets",
            "{\"repoUri\":\"https://github.com/acme/widgets\"}", engine, null, true );
        final RemoteSystem gitlab = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITLAB, "acme/widgets",
            "{\"repoUri\":\"https://gitlab.com/acme/widgets\"}", engine, null, true );
        // A null system searches all systems. The display name matches only on the system whose
        // server holds that mapping.
        assertEquals( Collections.singletonMap( github.getId(), alice ), engine.findUserByRemoteSystemAndRemoteUser( null, "Alice Doe" ) );
        // The second user has no names mapped, so a search for the login on that system finds him.
        assertEquals( Collections.singletonMap( gitlab.getId(), bob ), engine.findUserByRemoteSystemAndRemoteUser( gitlab.getId(), "bob" ),
                      "no name given there: the login" );

        // The new list replaces the old one, so only the new name is left.
        names.put( "https://github.com", Collections.singletonList( "alice2" ) );
        engine.setUserRemoteUserMapping( alice, names );
        // The result is copied into an ArrayList so it compares as a list whatever collection type
        // is returned.
        assertEquals( Collections.singletonList( "alice2" ), new java.util.ArrayList<String>( engine.getUserRemoteUserMapping( alice, "https://github.com" ).get( "https://github.com" ) ) );
    }

    /**
     * Full names drop a ".git" suffix and a trailing slash and keep nested GitLab groups. Azure's
     * "_git" segment and Bitbucket Server's "projects" and "repos" segments are removed.
     */
    @Test
    void repositoryFullNames()
    {
        assertEquals( "acme/widgets", fullName( RemoteSystemToken.GITHUB, "https://github.com/acme/widgets.git" ) );
        assertEquals( "group/sub/project", fullName( RemoteSystemToken.GITLAB, "https://gitlab.example.com/group/sub/project/" ) );
        assertEquals( "org/project/repo", fullName( RemoteSystemToken.AZURE_GIT, "https://dev.azure.com/org/project/_git/repo" ) );
        assertEquals( "KEY/repo", fullName( RemoteSystemToken.BITBUCKET_SERVER, "https://bitbucket.example.com/projects/KEY/repos/repo" ) );
    }

    /**
     * The converter holds the URL as state, so setUrl must come before getRepoFullName.
     */
    private static String fullName( RemoteSystemToken token, String url )
    {
        final RemoteSystemUrlConverter converter = RemoteSystem.getUrlConverter( token );
        converter.setUrl( url );
        return converter.getRepoFullName();
    }

    /**
     * Against a stand-in GitHub Enterprise and Jira (stubs/repository-host): the easy-add listing
     * reads every page, the connection test checks the token, the webhook is created once and then
     * replaced, and Jira's projects are loaded.
     */
    @Test
    void repositoryHostCalls() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final String host = url[0];

            // The listing reads every page of the result. The two repositories come back in order,
            // each with a URI made of the host, a slash and the full name.
            final List<RemoteSystemRepository> repositories = new GitHubEasyAddHelper().getRepositories( "", "good-token", host, Collections.singletonList( "OWNER" ) );
            assertEquals( Arrays.asList( "acme/widgets", "acme/gadgets" ), Arrays.asList( repositories.get( 0 ).getFullName(), repositories.get( 1 ).getFullName() ) );
            assertEquals( host + "/acme/widgets", repositories.get( 0 ).getRepoUri() );

            final Engine engine = newEngine();
            // The trailing slash of the external URL is not doubled in the webhook address checked
            // below.
            engine.getSystemGlobals().setUrlExternal( "http://review.example/" );
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.GITHUB )
                .repoURI( repositories.get( 0 ).getRepoUri() ).apiToken( "good-token" ) );
            final RemoteSystem remoteSystem = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "acme/widgets", config, engine, null, true );
            // An empty error list means the connection test passed.
            assertEquals( Collections.emptyList(), RemoteSystemLifecycleManager.testConnection( remoteSystem ) );

            // Two updates leave one hook with id 2 on the server, so the second update replaced
            // the first instead of adding another.
            assertEquals( Collections.emptyList(), RemoteSystemLifecycleManager.updateWebhooks( remoteSystem ) );
            assertEquals( Collections.emptyList(), RemoteSystemLifecycleManager.updateWebhooks( remoteSystem ) );
            final String hooks = new RemoteSystemHttpClient( null ).get( host + "/_hooks" ).toString();
            assertEquals( "[\"2 acme/widgets http://review.example/services/webhooks/github\"]", hooks, "the first hook was replaced" );
            assertTrue( RemoteSystemLifecycleManager.getWebhookStatus( remoteSystem ).startsWith( "Configured for http://review.example/services/webhooks/github" ) );

            // Same settings but for the other repository and with a token the server rejects. The
            // test reports one error carrying the server's 401 text.
            final RemoteSystem wrongToken = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "acme/gadgets",
                config.replace( "good-token", "bad-token" ).replace( "widgets", "gadgets" ), engine, null, true );
            final List<String> errors = RemoteSystemLifecycleManager.testConnection( wrongToken );
            assertEquals( 1, errors.size() );
            assertTrue( errors.get( 0 ).endsWith( "answered 401: Bad credentials" ), errors.get( 0 ) );
            final RemoteSystem jira = RemoteSystemLifecycleManager.createEmpty( null, RemoteSystemToken.JIRA_LEGACY, "Jira", engine );
            // checkConfiguration gives null while the Jira system has no settings.
            assertNull( new JiraService().checkConfiguration( engine ), "no settings yet" );
            jira.setConfig( "{\"url\":\"" + host + "/\",\"userName\":\"jira-user\",\"apiToken\":\"good-token\",\"projects\":\"ACME\"}" );
            jira.save( true );
            final JiraConfigJson jiraConfig = new JiraService().checkConfiguration( engine );
            // The configured list holds only ACME, while getProjectKeys asks the server and gets
            // every project the account can see.
            assertEquals( Collections.singletonList( "ACME" ), jiraConfig.getProjectList() );
            assertEquals( Arrays.asList( "ACME", "WID" ), new JiraService().getProjectKeys( jiraConfig ), "all projects the account sees" );
            assertEquals( Collections.emptyList(), RemoteSystemLifecycleManager.testConnection( jira ) );

            final List<String> webhookErrors = RemoteSystemLifecycleManager.updateWebhooks( wrongToken );
            // The webhook update fails at the hooks endpoint, and the status then reports "Not
            // configured: " followed by that same error.
            assertTrue( webhookErrors.get( 0 ).endsWith( "/hooks answered 401: Bad credentials" ), webhookErrors.get( 0 ) );
            assertEquals( "Not configured: " + webhookErrors.get( 0 ), RemoteSystemLifecycleManager.getWebhookStatus( wrongToken ) );
        }
        finally
        {
            server.destroy();
        }
    }
}
