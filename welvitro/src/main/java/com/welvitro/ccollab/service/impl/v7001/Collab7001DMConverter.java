/*
 * Resolves version 7001 API data against the server's data model through the given Engine, and
 * keeps no state of its own. A Location is tested kind by kind. A conversation location is read
 * back from the stored conversation. Any other location must be a review location whose review id
 * is looked up, and only an OverallLocation goes on to a version of that review and a locator for
 * the spot in it. Custom field values are first cleaned of blanks, then shaped by the field's type
 * into text, one item id or a set of item ids. Every lookup that comes back empty ends in a
 * ServiceException naming the missing id or value.
 */
package com.welvitro.ccollab.service.impl.v7001;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.PageCoordinate;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.CellLocation;
import com.welvitro.ccollab.service.api.v7001.data.ConversationLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;

/**
 * Turns the data of the version 7001 service API into the server's: a location into the review,
 * version and locator it names, the values of a custom field into the value that the field
 * stores. Data that names nothing on the server fails with a ServiceException.
 */
public final class Collab7001DMConverter
{
    /**
     * Only static methods; never instantiated.
     */
    private Collab7001DMConverter()
    {
    }

    /**
     * A place in a review: the review, the version (null for the review overall) and the
     * locator in it, and the conversation there when the location named one.
     */
    public static final class LocationData
    {
        /**
         * Fixed at construction. The constructor is package-private, so code outside this package
         * can read a LocationData but cannot build one.
         */
        private final Review review;
        private final Version version;
        private final ILocator locator;
        private final Conversation conversation;

        LocationData( Review review, Version version, ILocator locator, Conversation conversation )
        {
            this.review = review;
            this.version = version;
            this.locator = locator;
            this.conversation = conversation;
        }

        public Review getReview()
        {
            return review;
        }

        /** The version, null for the review overall. */
        public Version getVersion()
        {
            return version;
        }

        public ILocator getLocator()
        {
            return locator;
        }

        /** The conversation that a conversation location names, null for other locations. */
        public Conversation getConversation()
        {
            return conversation;
        }
    }

    /**
     * The place the location names: a conversation's place; the review overall; a version
     * overall; or a line, spreadsheet cell, label or page coordinate of a version. A coordinate
     * is the version's pin at that place, or a new pin numbered after the version's highest.
     */
    public static LocationData convert( Location location, Engine engine )
    {
        // A conversation location carries only the conversation id. The review, version and
        // locator all come from the stored conversation, not from the request.
        if ( location instanceof ConversationLocation )
        {
            final Integer conversationId = ( (ConversationLocation) location ).getConversationID();
            // A null id skips the lookup and reaches the same not-found error, whose message then
            // reads "id null".
            final Conversation conversation = conversationId == null ? null : engine.loadEngineObjectById( Conversation.class, conversationId );
            if ( conversation == null )
                throw new ServiceException( "The conversation with id " + conversationId + " could not be found." );
            final Review review = engine.loadEngineObjectById( Review.class, conversation.getReviewId() );
            // A conversation with no version id stays at review level, so version is null, just as
            // for the review overall.
            final Version version = conversation.getVersionId() == null ? null : engine.loadEngineObjectById( Version.class, conversation.getVersionId() );
            return new LocationData( review, version, conversation.getLocator(), conversation );
        }
        // A null location also fails here, because instanceof is false for null; the message then
        // names null as the kind.
        if ( !( location instanceof ReviewLocation ) )
            throw new ServiceException( "Unknown kind of location: " + ( location == null ? null : location.getClass().getSimpleName() ) );
        final Integer reviewId = ( (ReviewLocation) location ).getReviewID();
        final Review review = reviewId == null ? null : engine.loadEngineObjectById( Review.class, reviewId );
        if ( review == null )
            throw new ServiceException( "The review with id " + reviewId + " could not be found." );
        // A review location of no more specific kind names the whole review. The line, cell, label
        // and coordinate branches below are only reached past this test, so those kinds arrive as
        // OverallLocations and carry a version id.
        if ( !( location instanceof OverallLocation ) )
            return new LocationData( review, null, OverallLocator.INSTANCE, null );
        final Integer versionId = ( (OverallLocation) location ).getVersionID();
        // The version is looked up inside the review, so the id of a version from another review
        // is reported as not found.
        final Version version = versionId == null ? null : review.getVersion( versionId );
        if ( version == null )
            throw new ServiceException( "Version #" + versionId + " not found in Review: " + review.getDisplayText( false ) );
        final ILocator locator;
        // The tests run from the most specific kind. An OverallLocation of none of these kinds
        // names the version overall and gets OverallLocator with the version set.
        if ( location instanceof LineLocation )
            locator = new LineLocator( ( (LineLocation) location ).getLineNumber() );
        else if ( location instanceof CellLocation )
        {
            final CellLocation cell = (CellLocation) location;
            locator = new CellLocator( cell.getSheet(), cell.getColumn(), cell.getRow() );
        }
        else if ( location instanceof LabelLocation )
            locator = new LabelLocator( ( (LabelLocation) location ).getLabel() );
        else if ( location instanceof CoordLocation )
            locator = coordinate( engine, version, (CoordLocation) location );
        else
            locator = OverallLocator.INSTANCE;
        return new LocationData( review, version, locator, null );
    }

    /** The version's pin at the place, or a new pin there numbered after the version's highest. */
    private static CoordinateLocator coordinate( Engine engine, Version version, CoordLocation place )
    {
        // Starts at 0, so the first pin of a version that has none is numbered 1.
        int highest = 0;
        // Walks every pin the engine finds for this one version id, and returns early on an exact
        // match.
        for ( PageCoordinate pin : engine.pageCoordinatesFind( Integer.MAX_VALUE, null, null, null, null, Collections.singletonList( version.getId() ), null ) )
        {
            // A pin at the same page, x and y is reused with its own number, so comments at one
            // spot share a pin.
            if ( pin.getPage() == place.getPage() && pin.getX() == place.getX() && pin.getY() == place.getY() )
                return new CoordinateLocator( pin.getPage(), pin.getX(), pin.getY(), pin.getPinNumber() );
            // Tracks the highest number, not the count: pins 1, 2 and 4 with no match give a new
            // pin 5, and 3 stays unused.
            highest = Math.max( highest, pin.getPinNumber() );
        }
        return new CoordinateLocator( place.getPage(), place.getX(), place.getY(), highest + 1 );
    }

    /**
     * The value that the field stores for the values given: the text of a text field (one value,
     * valid as MetaDataDescription.validateInput says), the id of the chosen item of a selection
     * field, the ids of the chosen items of a multi-selection field (items named by their
     * titles). No value (or an empty text) gives null, or fails unless acceptedEmpty.
     */
    public static Object convert( MetaDataDescription field, List<String> values, boolean acceptedEmpty )
    {
        // Null and empty strings are dropped before any check, so ["", "a", null] counts as the
        // single value "a". The values list itself must not be null.
        final List<String> given = new ArrayList<String>();
        for ( String value : values )
            if ( value != null && !value.isEmpty() )
                given.add( value );
        // When every value is blank, this counts as no value, whatever the field type.
        if ( given.isEmpty() )
        {
            if ( !acceptedEmpty )
                throw new ServiceException( "The custom field '" + field.getTitle() + "' requires a value." );
            return null;
        }
        switch ( field.getType() )
        {
            case STRING:
            case STRINGBIG:
            {
                // Text fields take one value; two non-empty values fail even if they are equal.
                if ( given.size() > 1 )
                    throw new ServiceException( "The custom field '" + field.getTitle() + "' takes one value, not " + given.size() + "." );
                // validateInput yields an error text or null, and the text becomes the
                // ServiceException message unchanged.
                final String invalid = field.validateInput( given.get( 0 ) );
                if ( invalid != null )
                    throw new ServiceException( invalid );
                return given.get( 0 );
            }
            case MULTI_SELECTION:
            {
                // A LinkedHashSet drops repeats and keeps the order of first appearance: titles B,
                // A, B give the ids of B then A. One unknown title fails the whole conversion.
                final Collection<Integer> ids = new LinkedHashSet<Integer>();
                for ( String value : given )
                    ids.add( item( field, value ).getId() );
                return ids;
            }
            // Every other type is handled as a single selection: exactly one title, turned into
            // its item's id.
            default:
                if ( given.size() > 1 )
                    throw new ServiceException( "The custom field '" + field.getTitle() + "' takes one value, not " + given.size() + "." );
                return item( field, given.get( 0 ) ).getId();
        }
    }

    /** The active item of the selection field with the title. */
    private static MetaDataSelectItem item( MetaDataDescription field, String title )
    {
        // Titles match exactly and case-sensitively, and the first item with that title wins.
        for ( MetaDataSelectItem item : field.getDropDownItems( true ) )
            if ( item.getTitle().equals( title ) )
                return item;
        throw new ServiceException( "'" + title + "' is not a value of the custom field '" + field.getTitle() + "'." );
    }
}
