/*
 * Attaches checklists to a review on a fresh embedded database and follows their items through
 * checking, custom field values, the review detail report and removal. The engine copies each
 * checklist's items into review checklist items when the checklist is added; Workflow records
 * every check and uncheck as an event. Caches are purged before the reads, so the assertions see
 * what was stored rather than objects kept in memory.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportChecklist;
import com.welvitro.html.HtmlWriter;

class ReviewChecklistsTest
{
    /**
     * Checklists added to a review: each once, in the order added; their items are checked and
     * unchecked with a history, hold the checklist's custom field values (which the review shows
     * together and the review detail report lists), and go with the checklist.
     */
    @Test
    void checklistsOfAReview() throws Exception
    {
        // Builds its own engine over a new embedded database instead of the shared manager, so no
        // other test's checklists or events show up.
        final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
        final User ann = engine.userCreate( "ann" );
        ann.setEmail( "ann@example.com" );
        ann.save( true );
        final Review review = engine.reviewCreate( ann, "Parser" );
        // A string custom field named "Note" with a maximum of 20; attaching it to the Security
        // checklist gives that checklist's items a Note value.
        final MetaDataDescription note = CustomFieldUtils.getBuilder( "Note", CustomFieldBuilder.Type.STRING, 3 ).setMax( 20 ).build( engine );
        final Checklist security = engine.checklistCreate( "Security", "", Arrays.asList( "Inputs checked", "Secrets removed" ) );
        security.setMetaDataFieldDescriptions( Collections.singletonList( note ) );
        final Checklist style = engine.checklistCreate( "Style", "", Collections.singletonList( "Names spelled out" ) );

        review.addChecklist( style, ann );
        review.addChecklist( security, ann );
        // Adding Style a second time changes nothing: the list keeps one entry per checklist in
        // the order first added.
        review.addChecklist( style, ann );
        assertEquals( Arrays.asList( "Style", "Security" ), review.getChecklists().stream().map( Checklist::getTitle ).collect( Collectors.toList() ) );
        final List<ReviewChecklistItem> items = review.getChecklistItems( security.getId() );
        assertEquals( Arrays.asList( "Inputs checked", "Secrets removed" ), items.stream().map( ReviewChecklistItem::getTitle ).collect( Collectors.toList() ) );
        // Three review items in all: two from Security and one from Style.
        assertEquals( 3, engine.getReviewChecklistItems( review.getId(), null ).size() );

        // Checking, unchecking and checking again writes three events, which the history assertion
        // below expects in this order.
        Workflow.changeChecklistItemStatus( review, ann, items.get( 0 ), true );
        Workflow.changeChecklistItemStatus( review, ann, items.get( 0 ), false );
        Workflow.changeChecklistItemStatus( review, ann, items.get( 1 ), true );
        items.get( 1 ).getChecklistItemCustomFields().setObject( "Note", "keys rotated" );
        // Purging drops cached objects, so the loads below read the checked state, actor and Note
        // value from the database.
        engine.purgeCaches( true );

        final ReviewChecklistItem checked = (ReviewChecklistItem) engine.loadById( ReviewChecklistItemData.class, items.get( 1 ).getId() );
        assertTrue( checked.isChecked() );
        assertEquals( "ann", checked.getActor().getLogin() );
        assertEquals( "keys rotated", checked.getChecklistItemCustomFields().getObject( "Note" ) );
        // The review-level fields show the Note of the review's items together, here only the one
        // value set above.
        assertEquals( "keys rotated", review.getChecklistCustomFields().getObject( "Note" ), "the review's items seen together" );
        assertFalse( engine.loadEngineObjectById( ReviewChecklistItem.class, items.get( 0 ).getId() ).isChecked() );
        assertEquals( Arrays.asList( "Inputs checked Checked", "Inputs checked Unchecked", "Secrets removed Checked" ),
                      engine.getReviewChecklistEvents( review, security.getId() ).stream()
                            .map( event -> event.getChecklistItemTitle() + " " + event.getWasCheckedDisplay() ).collect( Collectors.toList() ) );
        assertTrue( engine.getReviewChecklistEvents( review, style.getId() ).isEmpty() );
        final StringWriter html = new StringWriter();
        final ReviewDetailReportChecklist section = new ReviewDetailReportChecklist();
        // The section reads the review's checklists in the order added, so the pattern expects
        // Style before Security and the Note value after Security's items.
        section.initialize( engine, review, null, ann, null, false );
        section.print( new HtmlWriter( html, null ) );
        assertTrue( html.toString().matches( "(?s).*Checklist 'Style'.*Names spelled out.*Checklist 'Security'.*Secrets removed.*keys rotated.*" ),
                    "the review detail report's checklist section: " + html );

        // Removing Security also removes its review items and events; all events were Security's,
        // so none are left even without a checklist filter.
        review.removeChecklist( security, ann );
        assertEquals( Collections.singletonList( style ), review.getChecklists() );
        assertTrue( engine.getReviewChecklistEvents( review, null ).isEmpty() );
        assertNull( engine.loadEngineObjectById( ReviewChecklistItem.class, items.get( 1 ).getId() ) );
    }
}
