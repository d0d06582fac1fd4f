/*
 * Checks review templates, role configurations, subscriptions, notification texts, template
 * copies, custom fields and checklists against a freshly upgraded engine, by writing objects,
 * purging caches and reading them back through the engine's finders. newEngine wraps a connection
 * with DatabaseTimer, sets the database type from it, builds an Engine with a content store in a
 * new temporary directory, turns on immediate saving and upgrades the data store, so each test
 * starts from the standard roles and the single Default template. Most tests purge caches after
 * saving so the checks that follow load the objects again. One roles-and-templates check also runs
 * on a second database when one is available.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.diagnostics.CountingDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.ccollab.diagnostics.InvalidSubscriptionDiagnostic;
import com.welvitro.ccollab.datamodel.utils.TemplateUtils;
import com.welvitro.collections.Pair;
import com.welvitro.database.CriteriaFilter;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;

class ReviewTemplatesTest
{
    /**
     * Opens a new embedded database on each call, so no two tests share data.
     */
    private static Engine newEngine() throws Exception
    {
        return newEngine( DatabaseSupport.newEmbeddedDatabase() );
    }

    /**
     * Builds an engine on the given connection; initializeDatabaseType runs before getDatabaseType
     * reads it, and upgradeDataStore runs last on the finished engine.
     */
    private static Engine newEngine( Connection database ) throws Exception
    {
        final Connection connection = DatabaseTimer.wrap( database );
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
        return engine;
    }

    /**
     * Maps roles to their system names, keeping list order, so role lists compare by position.
     */
    private static List<String> systemNames( List<Role> roles )
    {
        return roles.stream().map( Role::getSystemName ).collect( Collectors.toList() );
    }

    /** A role configuration made as the roles page makes it, and a template using it, found as the templates page lists them. */
    @Test
    void templateWithItsRolesIsListed() throws Exception
    {
        // The embedded database is always checked; the second run happens only when
        // newMariaDbOrNull returns a connection, and the early return skips it otherwise.
        checkTemplateWithItsRoles( newEngine() );
        final Connection mariaDb = DatabaseSupport.newMariaDbOrNull();
        if ( mariaDb == null )
            return;
        try
        {
            checkTemplateWithItsRoles( newEngine( mariaDb ) );
        }
        finally
        {
            // The connection is closed and released in finally, whether or not the check throws.
            mariaDb.close();
            DatabaseSupport.releaseMariaDb();
        }
    }

    private static void checkTemplateWithItsRoles( Engine engine )
    {
        // The standard configuration holds the four system names in this order.
        assertEquals( Arrays.asList( "Moderator", "Author", "Reviewer", "Observer" ), systemNames( engine.rolesFind( engine.roleStandardTemplateName(), false ) ) );
        assertEquals( 1, engine.getReviewTemplatesList( Engine.ReviewTemplateActiveState.onlyActive, 1000 ).size(), "the default template" );

        // Four roles are made in the Strict configuration in order; as the next check shows, a
        // role's position picks its system name, so Lead becomes Moderator, Watcher Observer, and
        // the empty third title leaves Reviewer without a title.
        for ( String title : new String[] { "Lead", "Writer", "", "Watcher" } )
            engine.roleCreate( "Strict", title, "", 0, 9, true, true, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, false, true, true, true, 0,
                               false );
        final List<Role> strict = engine.rolesFind( "Strict", false );
        assertEquals( Arrays.asList( "Moderator", "Author", "Reviewer", "Observer" ), systemNames( strict ) );
        assertEquals( "Writer", strict.get( 1 ).getDescription(), "the description defaults to the title" );
        // With the flag true only enabled roles come back: 4 made minus the untitled one gives 3.
        assertEquals( 3, engine.rolesFind( "Strict", true ).size(), "a role without a title is disabled" );

        final ReviewTemplate template = engine.reviewTemplateCreate( "Audit", "Two-step audit" );
        // The template takes its roles from the Strict configuration through the id of one of its
        // roles.
        template.setRolesByExampleId( strict.get( 0 ).getId() );
        template.setCommentsAfterDeadline( false );
        template.save( true );
        // Purging makes the list below load the template again instead of returning the object
        // just saved.
        engine.purgeCaches( false );

        final List<ReviewTemplate> active = engine.getReviewTemplatesList( Engine.ReviewTemplateActiveState.onlyActive, 1000 );
        // Active templates come back sorted by name, so Audit comes before Default.
        assertEquals( Arrays.asList( "Audit", "Default" ), active.stream().map( ReviewTemplate::getName ).collect( Collectors.toList() ) );
        final ReviewTemplate found = active.get( 0 );
        assertSame( found, engine.loadEngineObjectById( ReviewTemplate.class, template.getId() ), "one instance per id" );
        assertEquals( engine.rolesFind( "Strict", false ), found.getRoles( false ) );
        assertFalse( found.isCommentsAfterDeadlineEnabled() );
        assertEquals( Arrays.asList( "Standard", "Strict" ), engine.roleTemplates() );

        // The LIKE filter on AUD matches Audit and the second filter keeps only active templates;
        // the same filters serve both the page of results and the count.
        final List<CriteriaFilter> filters = Arrays.asList( new CriteriaFilter( "name", "AUD", CriteriaFilter.Operator.LIKE, false ),
                                                            new CriteriaFilter( "active", Engine.CHAR_Y, CriteriaFilter.Operator.EQUAL, false ) );
        // Sorted by name and then id ascending, from offset 0 with at most 10 results.
        assertEquals( Arrays.asList( found ), engine.findObjectsWithFilterSortLimit( ReviewTemplateData.class, ReviewTemplate.class, filters,
                                                                                   new Pair<List<String>, String>( Arrays.asList( "name", "id" ), "ASC" ), 0, 10 ),
                      "as the group page offers templates" );
        assertEquals( 1, engine.findTotalNumObjectsWithFilter( ReviewTemplate.class, filters ) );

        // Once disabled, the template leaves the active filter and list, shows in the disabled
        // list, and is still offered by the dropdown search, where lowercase aud matches Audit.
        TemplateUtils.disableTemplate( found );
        assertEquals( 0, engine.findTotalNumObjectsWithFilter( ReviewTemplate.class, filters ) );
        assertEquals( 1, engine.getReviewTemplatesList( Engine.ReviewTemplateActiveState.onlyActive, 1000 ).size() );
        assertEquals( Arrays.asList( found ), engine.getReviewTemplatesList( Engine.ReviewTemplateActiveState.onlyDisable, 1000 ) );
        assertEquals( Arrays.asList( found ), engine.getTemplateDropdownData( "aud", 10 ) );

        // an edit through the JSON API disables the edited template for its copy: the default is the first active one
        found.setActive( true );
        found.save( true );
        // Disabling Default leaves Audit, active again, as the only active template.
        TemplateUtils.disableTemplate( engine.reviewTemplateGetDefault() );
        assertSame( found, engine.reviewTemplateGetDefault() );
    }

    /**
     * A template subscription kept on the preferences page persists, and so do its template's disabled
     * automatic links; the diagnostic finds the subscriptions that take no effect.
     */
    @Test
    void subscriptionAndDisabledLinkPersist() throws Exception
    {
        final Engine engine = newEngine();
        final User user = engine.userCreate( "ann" );
        // The first template of the unfiltered list is the Default one, as the name check below
        // confirms.
        final ReviewTemplate template = engine.getReviewTemplatesList( 0 ).get( 0 );
        // The check on the subscription's role below shows that role id 3 is a reviewer role.
        final Role reviewer = engine.loadRoleById( 3 );
        // ann's subscription names the reviewer role and the template, with the other criteria
        // null; the finders below count it as a template subscription and not as an author one.
        engine.subscriptionCreate( user, null, reviewer, null, null, template );
        final ExternalLink link = engine.externalLinkCreate( "Ticket", "T-(\\d+)", false, "https://tracker.invalid/{1}", null, 0 );
        template.disableExternalLink( link );
        engine.purgeCaches( false );

        // The user is looked up again by login after the purge, so the subscriptions are found
        // from stored data.
        final List<Subscription> subscriptions = engine.findSubscriptionsBySubscribedUser( engine.userByLogin( "ann" ) );
        assertEquals( 1, Subscription.getTemplateSubscriptions( subscriptions ).size() );
        assertTrue( Subscription.getAuthorSubscriptions( subscriptions ).isEmpty() );
        final Subscription subscription = subscriptions.get( 0 );
        assertTrue( subscription.getRole().isReviewer() );
        assertEquals( "Default", subscription.getTemplate().getName() );
        assertEquals( Arrays.asList( "Ticket" ), subscription.getTemplate().getDisabledExternalLinks().stream().map( ExternalLink::getTitle )
                                                             .collect( Collectors.toList() ) );

        final User bob = engine.userCreate( "bob" );
        // bob subscribes to reviews authored by himself, which the diagnostic reports as one
        // warning.
        engine.subscriptionCreate( bob, null, reviewer, bob, null, null );
        final Role observer = engine.loadRoleById( 4 );
        // Disabling role 4 before bob's second subscription uses it gives the second warning;
        // ann's template subscription raises none, so the count is exactly 2.
        observer.disable();
        observer.save( true );
        engine.subscriptionCreate( bob, null, observer, user, null, null );
        final CountingDiagnostic diagnostic = new CountingDiagnostic( new InvalidSubscriptionDiagnostic() );
        diagnostic.run( engine );
        assertEquals( 2, diagnostic.getCount( IDiagnosticRunner.Result.WARNING ), "to one's own reviews; in a disabled role" );

        // The link is deleted through the template's own list; the last check shows that the
        // template no longer holds it after a cache purge.
        subscription.getTemplate().getDisabledExternalLinks().get( 0 ).delete();
        subscription.delete();
        // A deleted object is no longer found by id, so the lookup returns null.
        assertNull( engine.loadEngineObjectById( Subscription.class, subscription.getId() ) );
        engine.purgeCaches( false );
        assertTrue( engine.findSubscriptionsBySubscribedUser( user ).isEmpty() );
        assertTrue( engine.getReviewTemplatesList( 0 ).get( 0 ).getDisabledExternalLinks().isEmpty(), "deleting a link frees the templates" );
    }

    /** A notification text the administrator changed is kept until the defaults are restored. */
    @Test
    void notificationTemplateChangedAndRestored() throws Exception
    {
        final Engine engine = newEngine();
        final NotificationTemplate.TemplateType type = NotificationTemplate.TemplateType.NEW_DEFECT;
        // The default title is read before any change so it can be compared after the restore; the
        // object to edit is fetched by a second call.
        final String defaultTitle = engine.notificationTemplateByTemplateType( type ).getTitleTemplate();
        final NotificationTemplate changed = engine.notificationTemplateByTemplateType( type );
        changed.setTitleTemplate( "Defect in {reviewTitle}" );
        // Suppression is changed together with the title so the restore can be seen to reset both.
        changed.setSuppressed( true );
        changed.save( true );
        engine.purgeCaches( false );

        assertEquals( "Defect in {reviewTitle}", engine.notificationTemplateByTemplateType( type ).getTitleTemplate() );
        assertTrue( engine.notificationTemplateByTemplateType( type ).isSuppressed() );
        // Recreating the defaults overwrites the stored title and clears the suppression.
        NotificationTemplate.recreateDefaultNotificationTemplates( engine );
        assertEquals( defaultTitle, engine.notificationTemplateByTemplateType( type ).getTitleTemplate() );
        assertFalse( engine.notificationTemplateByTemplateType( type ).isSuppressed() );
    }

    /**
     * A template in use is changed through a copy: the copy keeps its checklists and disabled remote
     * systems and takes its place in the groups.
     */
    @Test
    void clonedTemplateReplacesTheOriginal() throws Exception
    {
        final Engine engine = newEngine();
        final ReviewTemplate original = engine.getReviewTemplatesList( 0 ).get( 0 );
        // The copy must keep this checklist link with id 7 and its mandatory mark, as the checks
        // at the end read them.
        engine.reviewTemplateChecklistCreate( original.getId(), 7, true, false );
        final GroupDescription group = engine.groupCreateAdmin( "0123456789abcdef0123456789abcdef" );
        // The template is added twice; after the clone the group still lists it only once.
        engine.groupTemplateAdd( group, original );
        engine.groupTemplateAdd( group, original );
        group.setDefaultReviewTemplateId( original.getId() );
        group.save( true );

        final RemoteSystem tracker = engine.remoteSystemCreate( RemoteSystemToken.JIRA, "Tracker" );
        original.setDisabledRemoteSystemsLinking( new RemoteSystem[] { tracker } );
        original.save( true );

        // Cloning with true disables the original, activates the copy with the same role
        // configuration, and moves the copy into the original's place in the group and as the
        // group's default.
        final ReviewTemplate copy = original.cloneTemplate( true );
        assertFalse( original.isActive() );
        assertTrue( copy.isActive() );
        assertEquals( original.getRoleId(), copy.getRoleId() );
        assertEquals( Arrays.asList( copy ), engine.templatesByGroup( group ), "offered once, the copy in the original's place" );
        assertEquals( copy, group.getDefaultReviewTemplate() );
        assertEquals( Arrays.asList( copy ), new java.util.ArrayList<ReviewTemplate>(
            engine.loadByIds( ReviewTemplateData.class, Arrays.asList( copy.getId() ) ).values() ), "as the group page loads the chosen templates" );
        // Removing the copy empties the group; adding all then brings back only active templates,
        // which is just the copy since the original is disabled.
        engine.groupTemplateRemove( group, copy );
        assertTrue( engine.templatesByGroup( group ).isEmpty() );
        engine.groupTemplatesAddAll( group );
        assertEquals( Arrays.asList( copy ), group.getEnabledTemplates(), "every active template" );
        // Removing all also clears the group's default template.
        engine.groupTemplatesRemoveAll( group );
        assertTrue( group.getEnabledTemplates().isEmpty() );
        assertNull( group.getDefaultReviewTemplate() );
        final List<ReviewTemplateChecklists> checklists = engine.reviewTemplateChecklistsFind( false, copy.getId() );
        assertEquals( 1, checklists.size() );
        assertEquals( Integer.valueOf( 7 ), checklists.get( 0 ).getChecklistId() );
        assertTrue( checklists.get( 0 ).isChecklistMandatory() );
        // After the purge the disabled remote systems are loaded again, so the check shows the
        // copy saved them.
        engine.purgeCaches( false );
        assertEquals( Arrays.asList( "Tracker" ), engine.reviewTemplateById( copy.getId() ).getDisabledRemoteSystemsLinking().stream()
                                                        .map( RemoteSystem::getTitle ).collect( Collectors.toList() ) );
    }

    /**
     * The custom fields a template selects keep their order and are copied with the template; a
     * checklist that an active template uses is found so (the checklist page locks it).
     */
    @Test
    void templateFieldsAndChecklists() throws Exception
    {
        final Engine engine = newEngine();
        final ReviewTemplate template = engine.getReviewTemplatesList( 0 ).get( 0 );
        // Both fields are defined under AdminReviewFields, Ticket first, and then set on the
        // template as Area, Ticket.
        final MetaDataDescription ticket = new MetaDataDescription( engine, "AdminReviewFields", "Ticket", MetaDataDescription.Type.STRING, false );
        ticket.save( true );
        final MetaDataDescription area = new MetaDataDescription( engine, "AdminReviewFields", "Area", MetaDataDescription.Type.STRING, false );
        area.save( true );
        template.setReviewFieldDescriptions( Arrays.asList( area, ticket ) );
        template.save( true );
        final Checklist checklist = engine.checklistCreate( "Security", "Before release", Arrays.asList( "Input checked" ) );
        // Linking the checklist to the template makes that template one of the checklist's users.
        engine.reviewTemplateChecklistCreate( template.getId(), checklist.getId(), false, true );
        engine.purgeCaches( false );

        final ReviewTemplate found = engine.reviewTemplateById( template.getId() );
        // The fields come back in the order they were set, not the order of creation, and none of
        // them is a participant field.
        assertEquals( Arrays.asList( area, ticket ), found.getReviewFieldDescriptions( true ) );
        assertTrue( found.getParticipantFieldDescriptions( true ).isEmpty() );
        assertEquals( Arrays.asList( checklist ), found.getChecklists() );
        // With true only active templates that use the checklist are returned.
        assertEquals( Arrays.asList( found ), engine.getTemplatesUsingChecklist( true, checklist ) );

        final ReviewTemplate copy = found.cloneTemplate( true );
        // The copy reads the same fields under the ReviewFields name, in the same order.
        assertEquals( Arrays.asList( area, ticket ), copy.getMetaDataFieldDescriptions( "ReviewFields", true ) );
        assertEquals( Arrays.asList( copy ), engine.getTemplatesUsingChecklist( true, checklist ), "the disabled original locks nothing" );
        // Counting disabled templates too, both the original and the copy use the checklist.
        assertEquals( 2, engine.getTemplatesUsingChecklist( false, checklist ).size() );
    }
}
