/*
 * Checks CollabJSON7001 against an embedded engine, with each test creating its own users, reviews
 * or groups. The first test turns on participant-only review access. It expects getReview to
 * return the review to an administrator, and to throw a ServiceException with distinct messages
 * for a user outside the review and for an id with no review. The second test builds a small group
 * tree and expects buildGroupsList, filtered to review pools, to list each pool under the groups
 * that contain it, with each one's depth.
 */
package com.welvitro.ccollab.service.impl.v7001;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.utils.Hashing;

/**
 * A review restricted to its participants is given to an administrator but not to another user; an
 * unknown id fails. A tree of review pools keeps the groups above a pool and drops the others.
 */
class Collab7001Test
{
    @Test
    void reviewOnlyForWhoMaySeeIt() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        // Participant-only access is what makes the second user, who neither wrote nor joined the
        // review, be refused below, while the third user gets through with its administrator flag
        // set.
        engine.getSystemGlobals().setReviewAccessRestricted( ReviewAccess.PARTICIPANTS );
        final User author = engine.userCreate( "author7001" );
        final User other = engine.userCreate( "other7001" );
        final User admin = engine.userCreate( "admin7001" );
        admin.setIsAdministrator( true );
        final Review review = engine.reviewCreate( author, "Restricted" );

        // A new CollabJSON7001 is built for each call with the acting user, and the same user is
        // passed to getReview.
        assertEquals( review, new CollabJSON7001( engine, admin ).getReview( review.getId(), admin ) );
        final ServiceException hidden = assertThrows( ServiceException.class,
                () -> new CollabJSON7001( engine, other ).getReview( review.getId(), other ) );
        assertEquals( "You are not allowed to access review " + review.getId() + ".", hidden.getMessage() );
        final ServiceException missing = assertThrows( ServiceException.class,
                () -> new CollabJSON7001( engine, admin ).getReview( review.getId() + 1000, admin ) );
        assertEquals( "The review with id " + ( review.getId() + 1000 ) + " could not be found.", missing.getMessage() );
    }

    @Test
    void poolsWithTheGroupsAboveThem() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final GroupDescription engineering = group( engine, "Engineering", false );
        final GroupDescription backend = group( engine, "Backend pool", true );
        final GroupDescription frontend = group( engine, "Frontend", false );
        final GroupDescription sales = group( engine, "Sales", false );
        // Backend pool and Frontend become members of Engineering, and Sales stays alone; only
        // Backend pool is flagged as a review pool.
        engine.groupMemberAdd( engineering, backend );
        engine.groupMemberAdd( engineering, frontend );

        // The predicate keeps review pools. The expected list shows that a kept pool's containing
        // group comes along one level above it: Engineering at 0, Backend pool at 1. Frontend and
        // Sales are dropped.
        final GroupsList pools = new CollabJSON7001( engine, null ).buildGroupsList(
                Sets.newHashSet( engineering, backend, frontend, sales ), group -> group.isReviewPool(), true );

        final List<String> listed = new ArrayList<String>();
        for ( IGroup node : pools.getNodes() )
            listed.add( pools.getLevel( node ) + " " + node.getTitle() );
        assertEquals( List.of( "0 Engineering", "1 Backend pool" ), listed );
    }

    /**
     * Keys each group by a fresh GUID and sets its title and pool flag, so the tests refer to
     * groups by title while the keys stay distinct.
     */
    private static GroupDescription group( Engine engine, String title, boolean reviewPool )
    {
        final GroupDescription group = engine.groupCreateAdmin( Hashing.getGuid() );
        group.setTitle( title );
        group.setReviewPool( reviewPool );
        group.save( true );
        return group;
    }
}
