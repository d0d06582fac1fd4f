/*
 * Each test gets an initialised embedded engine manager, acquires an engine, creates users and
 * content through it, reads a feed, and puts the engine back. One test covers a user's saved
 * notifications and the other covers comments carrying a hashtag. Items come back newest first and
 * are capped by the count passed to getItems.
 */
package com.welvitro.ccollab.feeds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.feeds.IFeedItem;

/** The feeds over saved notifications and recent comments. */
class CollabFeedsTest
{
    /** A user's feed lists the notifications saved for that user, the latest first, up to the count asked for. */
    @Test
    void notificationsOfAUser() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        final User fay = engine.userCreate( "fay" );
        final User gus = engine.userCreate( "gus" );
        for ( String title : Arrays.asList( "Review 1 started", "Review 2 started" ) )
            new Notification( engine, gus, fay, null, null, title, title, "<p>" + title + "</p>", "https://example.org/1", null, false ).save( true );
        // The two users are swapped here, so this notification must not show up in the first
        // user's feed.
        new Notification( engine, fay, gus, null, null, "For gus", "", "", "", null, false ).save( true );

        // Five are asked for but only two belong to this user, so the array holds just two.
        final IFeedItem[] items = new CollabFeedNotifications( fay ).getItems( 5 );
        assertEquals( Arrays.asList( "Review 2 started", "Review 1 started" ), Arrays.asList( items[0].getTitle(), items[1].getTitle() ) );
        assertEquals( 2, items.length );
        assertEquals( "<p>Review 2 started</p>", items[0].getDescription() );
        // A count of 1 caps the result below the number available.
        assertEquals( 1, new CollabFeedNotifications( fay ).getItems( 1 ).length );
        manager.putBack( engine, true );
    }

    /** The hashtag feed lists the week's comments that carry the tag, the latest first. */
    @Test
    void commentsWithAHashtag() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        final User ivy = engine.userCreate( "ivy" );
        final Review review = engine.reviewCreate( ivy, "Tags" );
        // Only two of the three comment texts contain "#like". All are overall comments on the
        // same review.
        for ( String text : Arrays.asList( "Nice #like", "Plain", "Again #like this" ) )
            Workflow.addComment( review, ivy, null, OverallLocator.INSTANCE, text, null, CommentType.USER_COMMENT );

        // The tag is passed without its "#", and the feed still matches "#like" in the comment
        // text.
        final IFeedItem[] items = new CollabFeedHashTag( engine, "like" ).getItems( 10 );
        assertEquals( Arrays.asList( "Again #like this", "Nice #like" ), Arrays.asList( items[0].getDescription(), items[1].getDescription() ) );
        assertEquals( 2, items.length );
        manager.putBack( engine, true );
    }
}
