/*
 * Builds custom fields and checklists on an Engine the way the admin pages do, and reads them back
 * with the pages' finders. check() runs one sequence on either an embedded HSQLDB or the shared
 * MariaDB. It first covers a selection field with items, a default, an ordering and retirement,
 * then a checklist with its own field, enabled and then disabled. Caches are purged between
 * writing and reading, so the finders read stored rows. The other tests cover per-user
 * multi-selection values, which phases a mandatory field may name, and text validation.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.client.CustomFieldOrderingType;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.CustomFieldServerDMFactory;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhaseItem;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhaseItem;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhasesManager;

/** Custom fields and checklists made through Engine as the admin pages make them, and found by the pages' finders. */
class CustomFieldsAndChecklistsTest
{
    private static Engine engine( Connection connection ) throws Exception
    {
        // initializeDatabaseType must return null for the connection; the type it sets is then
        // used to build the engine implementation.
        assertNull( DatabaseManager.initializeDatabaseType( connection ) );
        // The engine gets no content store, line counter or parse cache and is not in
        // save-immediate mode, so check() calls saveAll and save(true) itself.
        final Engine engine = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( connection, null ), null, null, null ).getEngine();
        engine.upgradeDataStore( false );
        return engine;
    }

    @Test
    void embeddedDatabase() throws Exception
    {
        check( engine( DatabaseSupport.newEmbeddedDatabase() ) );
    }

    @Test
    void mariaDb() throws Exception
    {
        // With no reachable MariaDB the test passes without checking. The finally always gives the
        // database back, and releaseMariaDb does nothing when the lock was never taken.
        try
        {
            final Connection connection = DatabaseSupport.newMariaDbOrNull();
            if ( connection != null )
                check( engine( connection ) );
        }
        finally
        {
            DatabaseSupport.releaseMariaDb();
        }
    }

    private static List<String> titles( List<MetaDataSelectItem> items )
    {
        return items.stream().map( MetaDataSelectItem::getTitle ).collect( Collectors.toList() );
    }

    private static void check( Engine engine )
    {
        // a defect field with items, sorted A to Z, and a default chosen by title
        final MetaDataDescription severity = CustomFieldUtils.getBuilder( "Severity", CustomFieldBuilder.Type.SELECTION, 2 )
                                                             .setDescription( "How bad" )
                                                             .setSequence( CustomFieldUtils.getMaxSequenceNumber( engine, 2 ) + 1 )
                                                             .build( engine );
        // Items are made in the order Minor (1), Major (2); the ascending ordering set next is
        // what lists Major first.
        engine.metaDataSelectItemCreate( severity, "Minor", "", 1 );
        engine.metaDataSelectItemCreate( severity, "Major", "", 2 );
        new SelectCustomFieldProperties( severity ).setOrdering( CustomFieldOrderingType.ASCENDING );
        // createFromFields with no owner makes Minor the field's default, which is read later
        // through the AdminDefectFields category.
        MetaDataObject.createFromFields( engine, Collections.singletonList( severity ), null )
                      .setObject( "Severity", CustomFieldUtils.getValueFromString( "Minor", severity ) );
        // Purging the caches makes the following finders read from the database.
        engine.purgeCaches( true );

        final List<MetaDataDescription> fields = CustomFieldUtils.getCustomFieldDescription( engine, 2 );
        assertEquals( Collections.singletonList( "Severity" ), fields.stream().map( MetaDataDescription::getTitle ).collect( Collectors.toList() ) );
        final MetaDataDescription found = fields.get( 0 );
        assertEquals( Arrays.asList( "Major", "Minor" ), titles( found.getDropDownItems( true ) ) );
        // The string form keeps the items' own sequence, Minor before Major, not the A-to-Z
        // display order.
        assertEquals( "Minor\nMajor", MetaDataUtilities.convertDropdownsToString( found ) );
        assertEquals( "Minor", MetaDataObject.createFromCategory( engine, "AdminDefectFields", null ).getSelectItem( "Severity" ).getDisplayName() );
        // Severity does not appear among the review fields.
        assertTrue( engine.metaDataDescriptionsForCategory( "AdminReviewFields", true ).isEmpty() );

        // new items: the one no longer given is retired, but still names the values that chose it
        assertTrue( MetaDataUtilities.recomputeDropDownItems( new String[] { "Critical", "Minor" }, found ) );
        assertEquals( Arrays.asList( "Critical", "Minor" ), titles( found.getDropDownItems( true ) ) );
        // Passing false includes inactive items, so Major still appears, in A-to-Z order.
        assertEquals( Arrays.asList( "Critical", "Major", "Minor" ), titles( found.getDropDownItems( false ) ) );
        found.makeInactive();
        engine.purgeCaches( true );
        // An inactive field is no longer found.
        assertTrue( CustomFieldUtils.getCustomFieldDescription( engine, 2 ).isEmpty() );

        // a checklist with items and a checklist custom field, found enabled, then disabled
        final MetaDataDescription note = CustomFieldUtils.getBuilder( "Note", CustomFieldBuilder.Type.STRING, 3 ).setMax( 20 ).build( engine );
        final Checklist checklist = engine.checklistCreate( "Security", "Checks before release", Arrays.asList( "Inputs checked", "Secrets removed" ) );
        checklist.setMetaDataFieldDescriptions( engine.metaDataDescriptionsForCategory( "AdminChecklistFields", true ) );
        // Without save-immediate mode, saveAll stores the checklist and its field list before the
        // caches are purged.
        engine.saveAll();
        engine.purgeCaches( false );

        assertTrue( engine.doesEnabledChecklistNameAlreadyExist( "Security" ) );
        final Checklist loaded = engine.loadEngineObjectById( Checklist.class, checklist.getId() );
        assertEquals( "Checks before release", loaded.getDescription() );
        assertEquals( Collections.singletonList( note.getId() ),
                      loaded.getMetaDataFieldDescriptions( true ).stream().map( MetaDataDescription::getId ).collect( Collectors.toList() ) );
        assertEquals( Arrays.asList( "Inputs checked", "Secrets removed" ),
                      engine.getItemsForChecklist( loaded ).stream().map( ChecklistItem::getItemName ).collect( Collectors.toList() ) );
        // Disabled, the checklist no longer blocks its name, and checklistsFind(false, 0) returns
        // it while checklistsFind(true, 0) does not.
        loaded.setEnabled( false );
        loaded.save( true );
        assertFalse( engine.doesEnabledChecklistNameAlreadyExist( "Security" ) );
        assertTrue( engine.checklistsFind( true, 0 ).isEmpty() );
        assertEquals( 1, engine.checklistsFind( false, 0 ).size() );
    }

    /** A field can need a value only in phases in which it is shown. */
    @Test
    void mandatoryPhasesMustBeVisible()
    {
        // Mandatory inspection as stored bits, checked below against different visible phase sets.
        final int inspection = MandatoryPhaseItem.INSPECTION.getDatabaseBitsValue();
        // Visibility from annotating on, with the flag true, covers annotating through cancelled,
        // which includes inspecting.
        assertEquals( EnumSet.of( Phase.ANNOTATING, Phase.INSPECTING, Phase.REWORK, Phase.COMPLETED, Phase.REJECTED, Phase.CANCELLED ),
                      new VisiblePhasesManager( VisiblePhaseItem.ANNOTATING.getDatabaseBitsValue(), true ).getLogicalWorkingPhases() );
        assertTrue( CustomFieldUtils.validateNewPhaseValues(
            new VisiblePhasesManager( VisiblePhaseItem.ANNOTATING.getDatabaseBitsValue(), true ).getLogicalWorkingPhases(), inspection, false ) );
        // With the flag false, the same visibility setting does not allow a mandatory inspection
        // phase.
        assertFalse( CustomFieldUtils.validateNewPhaseValues(
            new VisiblePhasesManager( VisiblePhaseItem.ANNOTATING.getDatabaseBitsValue(), false ).getLogicalWorkingPhases(), inspection, false ) );
        // "completed" is inspection with the rework flag; both ways of storing it read alike
        assertTrue( CustomFieldUtils.validateNewPhaseValues( EnumSet.of( Phase.INSPECTING ), MandatoryPhaseItem.COMPLETED.getDatabaseBitsValue(), true ) );
        // Plain inspection bits with the rework flag are also valid when only inspecting is
        // visible.
        assertTrue( CustomFieldUtils.validateNewPhaseValues( EnumSet.of( Phase.INSPECTING ), inspection, true ) );
    }

    /** A participant's own choices of a multi-selection field of a review, as the review's pages read them. */
    @Test
    void perUserMultiSelection() throws Exception
    {
        final Engine engine = engine( DatabaseSupport.newEmbeddedDatabase() );
        engine.setSaveImmediateMode( true );
        final User ann = engine.userCreate( "ann" );
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( ann, "Parser" );
        final MetaDataDescription areas = CustomFieldUtils.getBuilder( "Areas", CustomFieldBuilder.Type.MULTI_SELECTION, 1 ).build( engine );
        // The multi-selection field made here is per user, so its values are kept for each
        // participant of the review.
        assertTrue( areas.isPerUser() );
        final MetaDataSelectItem ui = engine.metaDataSelectItemCreate( areas, "UI", "", 1 );
        final MetaDataSelectItem db = engine.metaDataSelectItemCreate( areas, "Database", "", 2 );
        engine.metaDataSelectItemCreate( areas, "Build", "", 3 );

        // ann chooses Database and then UI; the order given here is not kept.
        MetaDataObject.createFromCategory( engine, "AdminReviewParticipantFields", review ).setMultiSelectItems( ann, "Areas", Arrays.asList( db, ui ) );

        final MetaDataObject values = MetaDataObject.createFromCategory( engine, "AdminReviewParticipantFields", review );
        // Values come back in item order, UI (1) before Database (2).
        assertEquals( Arrays.asList( "UI", "Database" ),
                      values.getMultiSelectItems( ann, "Areas" ).stream().map( IDropDownItem::getDisplayName ).collect( Collectors.toList() ) );
        assertTrue( values.getMultiSelectItems( bob, "Areas" ).isEmpty() );
        // Per-user choices do not make the field count as set.
        assertFalse( values.isSet( "Areas" ) );
        // The display string joins ann's choices with ", " and gives "-" to a participant with
        // none, such as bob.
        assertEquals( "UI, Database", values.getPerUserDisplayString( "Areas", "-", ", ", ann ) );
        assertEquals( "-", values.getPerUserDisplayString( "Areas", "-", ", ", bob ) );
        // The factory turns ann's choices into a set of display names keyed by the field's title.
        assertEquals( new HashSet<String>( Arrays.asList( "UI", "Database" ) ),
                      new CustomFieldServerDMFactory( 0 ).getValues( values.getFields(), values, ann ).get( "Areas" ) );
        // they are the review's values, not the field's defaults
        assertTrue( MetaDataObject.createFromCategory( engine, "AdminReviewParticipantFields", null ).getMultiSelectItems( ann, "Areas" ).isEmpty() );
    }

    /** A text value must keep the field's length limits and match its validator. */
    @Test
    void textValidation() throws Exception
    {
        // Limits are 3 to 8 characters and the pattern [A-Z]+-\d+.
        final MetaDataDescription ticket = CustomFieldUtils.getBuilder( "Ticket", CustomFieldBuilder.Type.STRING, 0 ).setMin( 3 ).setMax( 8 )
                                                           .setValidator( "[A-Z]+-\\d+" ).build( engine( DatabaseSupport.newEmbeddedDatabase() ) );
        assertNull( ticket.validateInput( "AB-12" ) );
        // "A" also fails the pattern, but the message reports the length limit.
        assertEquals( "'Ticket' must have at least 3 characters.", ticket.validateInput( "A" ) );
        // "ABCD-1234" fits the pattern but has 9 characters.
        assertEquals( "'Ticket' may have at most 8 characters.", ticket.validateInput( "ABCD-1234" ) );
        // "ab-12" has an allowed length, but its lower-case letters fail the pattern.
        assertEquals( "'ab-12' is not a valid value for 'Ticket'.", ticket.validateInput( "ab-12" ) );
    }
}
