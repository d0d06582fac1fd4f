/*
 * Drives reviews through the CollabJSON7001 service as different users and checks the stored
 * results. upload() gives a review a new uploaded version of a file, which is how a later upload
 * outdates defects on the same path. conversationAtALine works on one engine, hands it back with
 * putBack, and acquires a second engine to see what was stored. whoMayEndAReviewAndSignIt moves
 * one review through cancelling, rejecting, completion and signing. groupTreeBelowAGroup builds a
 * small group hierarchy and reads the service's group list below a group.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.utils.Hashing;

/**
 * The review operations of the service API: a line's conversation with a comment and a defect,
 * tracked outside, outdated by a later upload, redacted and deleted by its author but not by a
 * reviewer (as their roles' privileges say); who may cancel and reject;
 * signatures refused without the edition's feature, and behind that check who signs; the tree of
 * groups below a group.
 */
class Collab7001ReviewOperationsTest
{
    /**
     * Each call makes its own changelist with a new GUID, so uploading the same path twice gives
     * the file two versions.
     */
    private static Version upload( Engine engine, Review review, User user, String path )
    {
        final Changelist changelist = engine.changelistCreate( null, ReviewContentTest.localScm( engine ), Hashing.getGuid(), new Date(),
                                                               user.getLogin(), "upload", null );
        // The version is recorded as ChangeType.UPLOADED with an unknown file source, under
        // revision "1".
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, path, null, "1", ChangeType.UPLOADED, FileSource.UNKNOWN,
                                                             null );
        // addChangelist returns null on success, so any error text it returns fails the test here.
        assertNull( review.addChangelist( changelist, user, false, false, false, false ) );
        return version;
    }

    @Test
    void conversationAtALine() throws Exception
    {
        final IEngineManager manager = EngineTest.initializedEmbedded();
        final Engine engine = manager.acquire();
        try ( java.sql.Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // The Author role's redact privilege is changed directly in the role table before any
            // user or review exists; the redaction later in this test relies on it.
            statement.executeUpdate( "UPDATE role SET role_redact = 'O' WHERE role_systemname = 'Author'" );
        }
        final User alice = engine.userCreate( "alice" );
        alice.save( true );
        // alice acts through this service object to create the review, defect and comment, and to
        // make the later marks.
        final CollabJSON7001 api = new CollabJSON7001( engine, alice );
        final Review review = engine.loadEngineObjectById( Review.class, api.createReview( "alice" ) );
        // Both participants are assigned by role number. bob's assignment is the one the refusals
        // below are checked against.
        new Assignment( engine, review, alice, 2 ).save( true );
        final User bob = engine.userCreate( "bob" );
        new Assignment( engine, review, bob, 3 ).save( true );
        final Version first = upload( engine, review, alice, "src/Parser.java" );

        final LineLocation line = new LineLocation();
        line.setReviewID( review.getId() );
        line.setVersionID( first.getId() );
        line.setLineNumber( 7 );
        // The defect is made first, and the comment at the same line then joins its conversation
        // rather than starting a new one.
        final Defect defect = engine.loadEngineObjectById( Defect.class, api.createDefectAt( line, "Off by one", new ArrayList<CustomField>() ) );
        final Comment comment = engine.loadEngineObjectById( Comment.class, api.createCommentAt( line, "Why?" ) );
        assertEquals( defect.getConversationId(), comment.getConversationId(), "one conversation for the line" );
        assertEquals( LocatorType.LINE, comment.getLocatorType() );
        // Marks the defect as tracked elsewhere under the name ISSUE-7; both values are read back
        // from storage after putBack.
        api.markDefectExternal( defect.getId(), "ISSUE-7" );
        assertFalse( defect.isOutdated() );
        // The lookup finds the version by file name alone, without the src/ folder.
        assertEquals( first.getId().intValue(), api.findLatestVersion( review.getId(), "Parser.java" ) );

        final Version second = upload( engine, review, alice, "src/Parser.java" );
        assertTrue( defect.isOutdated(), "the file has a later upload" );
        // After the second upload, the latest version is the new one, and the path matches despite
        // being in lower case.
        assertEquals( second.getId().intValue(), api.findLatestVersion( review.getId(), "src/parser.java" ) );
        assertThrows( ServiceException.class, () -> new CollabJSON7001( engine, bob ).redactComment( comment.getId() ), "a reviewer redacts nothing" );
        api.redactComment( comment.getId() );
        // Returns the engine to the manager; objects loaded through engine2 below show what was
        // stored.
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final Defect stored = engine2.loadEngineObjectById( Defect.class, defect.getId() );
        assertEquals( DefectState.EXTERNAL, stored.getState() );
        assertEquals( "ISSUE-7", stored.getExternalName() );
        final Comment redacted = engine2.loadEngineObjectById( Comment.class, comment.getId() );
        assertEquals( PublishState.REDACTED, redacted.getPublishState() );
        // A redacted comment still loads, but its text reads as empty.
        assertEquals( "", redacted.getText() );
        final CollabJSON7001 api2 = new CollabJSON7001( engine2, engine2.userByLogin( "alice" ) );
        api2.markDefectNotExternal( defect.getId() );
        // The already loaded object shows the change at once, with its external name cleared.
        assertEquals( DefectState.OPEN, stored.getState() );
        assertNull( stored.getExternalName() );
        final ServiceException notBob = assertThrows( ServiceException.class,
                () -> new CollabJSON7001( engine2, engine2.userByLogin( "bob" ) ).deleteDefect( defect.getId() ) );
        assertEquals( "Your role in the review does not allow you to delete other participants' defects such as " + defect.getName() + ".",
                      notBob.getMessage(), "a reviewer may only verify others' defects fixed" );
        // The author may delete the defect. Afterwards it loads as null, and service calls on its
        // id throw.
        api2.deleteDefect( defect.getId() );
        assertNull( engine2.loadEngineObjectById( Defect.class, defect.getId() ) );
        assertThrows( ServiceException.class, () -> api2.markDefectOpen( defect.getId() ) );
        manager.putBack( engine2, true );
    }

    @Test
    void whoMayEndAReviewAndSignIt() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        // Save-immediate mode writes each change made by the service and by Workflow as it
        // happens.
        engine.setSaveImmediateMode( true );
        final User author = engine.userCreate( "author" );
        final User reviewer = engine.userCreate( "reviewer" );
        final User admin = engine.userCreate( "admin7001" );
        admin.setIsAdministrator( true );
        admin.save();
        final Review review = engine.loadEngineObjectById( Review.class, new CollabJSON7001( engine, author ).createReview( "author" ) );
        new Assignment( engine, review, author, 2 ).save( true );
        new Assignment( engine, review, reviewer, 3 ).save( true );
        final Integer id = review.getId();

        // By default the author cannot cancel. Once review deletion is allowed in the system
        // globals, the author can cancel, but the reviewer still cannot.
        assertThrows( ServiceException.class, () -> new CollabJSON7001( engine, author ).cancelReview( id ), "only administrators by default" );
        engine.getSystemGlobals().setAllowDeleteReviews( true );
        assertThrows( ServiceException.class, () -> new CollabJSON7001( engine, reviewer ).cancelReview( id ), "a reviewer never" );
        new CollabJSON7001( engine, author ).cancelReview( id );
        assertEquals( Phase.CANCELLED, review.getPhase() );
        // A cancelled review refuses new comments.
        assertThrows( ServiceException.class, () -> new CollabJSON7001( engine, reviewer ).createComment( id, "Too late" ) );
        // Uncancelling puts the review back in planning.
        new CollabJSON7001( engine, author ).uncancelReview( id );
        assertEquals( Phase.PLANNING, review.getPhase() );

        assertThrows( ServiceException.class, () -> new CollabJSON7001( engine, reviewer ).rejectReview( id, "Out of scope" ) );
        new CollabJSON7001( engine, admin ).rejectReview( id, "Out of scope" );
        assertEquals( Phase.REJECTED, review.getPhase() );
        // Rejection adds the review's first comment, with the reason after "Rejected: ".
        assertEquals( "Rejected: Out of scope", review.getComments().get( 0 ).getText() );

        // Workflow sets the phase directly as the administrator, so signing can be tried on a
        // completed review.
        Workflow.changeReviewPhase( admin, review, Phase.COMPLETED );
        final ServiceException unlicensed = assertThrows( ServiceException.class,
                () -> new CollabJSON7001( engine, author ).signReview( id, "author", "secret" ) );
        // The edition check comes first: even the author is refused before any signing rule is
        // consulted.
        assertEquals( "This edition does not support electronic signatures.", unlicensed.getMessage() );

        // Behind that check: the authors sign, the reviewer has nothing to sign.
        engine.getSystemGlobals().setESignatureEnableStatus( SystemGlobals.ESigEnableStatus.GLOBAL );
        engine.getSystemGlobals().setESigsRoles( EnumSet.of( SystemGlobals.ESigRole.AUTHOR ) );
        // refreshViews is called after the signature settings change and before
        // Workflow.signReview reads them.
        engine.refreshViews();
        // Workflow.signReview returns null on success and a message otherwise. With only the
        // author role allowed, the reviewer is refused.
        assertEquals( "You are not allowed to sign this review.", Workflow.signReview( reviewer, review, SignatureStatus.SIGNED ) );
        assertNull( Workflow.signReview( author, review, SignatureStatus.SIGNED ) );
        assertEquals( SignatureStatus.SIGNED, engine.reviewSignatureStatus( review ) );
        // Once the review is signed, a later decline is refused with a message. The signing left a
        // SIGNED comment after the rejection comment.
        assertEquals( "This review has been signed.", Workflow.signReview( author, review, SignatureStatus.DECLINED ) );
        assertEquals( CommentType.SIGNED, review.getComments().get( 1 ).getType() );
    }

    @Test
    void groupTreeBelowAGroup() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        final User lead = engine.userCreate( "lead7001" );
        // Engineering contains Retired team, which is inactive and contains Backend; Sales belongs
        // to neither.
        final GroupDescription top = group( engine, "Engineering", true );
        final GroupDescription retired = group( engine, "Retired team", false );
        final GroupDescription backend = group( engine, "Backend", true );
        group( engine, "Sales", true );
        engine.groupMemberAdd( top, retired );
        engine.groupMemberAdd( retired, backend );
        final Review review = engine.reviewCreate( lead, "Grouped" );
        final CollabJSON7001 api = new CollabJSON7001( engine, lead );

        // Each node is listed with its depth below top, so the chain reads 0, 1, 2; Sales is not
        // under top and does not appear.
        final com.welvitro.ccollab.datamodel.client.unversioned.GroupsList tree = api.generateGroupsList( top.getGuid(), review, true );
        final java.util.List<String> listed = new ArrayList<String>();
        for ( com.welvitro.ccollab.datamodel.client.IGroup node : tree.getNodes() )
            listed.add( tree.getLevel( node ) + " " + node.getTitle() );
        assertEquals( java.util.List.of( "0 Engineering", "1 Retired team", "2 Backend" ), listed, "an inactive group stays above an active one" );
        assertEquals( 5, api.generateGroupsList( engine.groupFindBuiltIn( GroupDescription.GroupType.ALL_USERS ).getGuid(), review, true )
                              .getNodes().size(), "below All Users: every group" );
        // An unknown GUID makes the service throw instead of returning an empty list.
        assertThrows( ServiceException.class, () -> api.generateGroupsList( "no-such-guid", review, true ) );
    }

    private static GroupDescription group( Engine engine, String title, boolean active )
    {
        // Each group gets a fresh GUID, which generateGroupsList takes to find the top of a tree.
        final GroupDescription group = engine.groupCreateAdmin( Hashing.getGuid() );
        group.setTitle( title );
        group.setActive( active );
        group.save( true );
        return group;
    }
}

