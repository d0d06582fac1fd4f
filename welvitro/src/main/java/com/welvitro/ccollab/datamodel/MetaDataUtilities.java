/*
 * Converts between selection-field items and the text that stores a selection, and rebuilds a
 * field's items from an edited list of titles. A selection is stored as item values joined by
 * newlines; reading one back keeps only the items of the given list that the text names.
 * recomputeDropDownItems matches titles against the field's existing items, creates items for new
 * titles, and renumbers, re-activates or retires the existing ones, saving each one that changes.
 * The two predicates filter field descriptions for callers.
 */
package com.welvitro.ccollab.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * Helpers for custom fields and the items of selection fields. A selection of several items is
 * written as text as the items' values, one a line.
 */
public final class MetaDataUtilities
{
    /** Accepts the fields users see: those shown in some phase (not "never visible"). */
    public static final Predicate<MetaDataDescription> USER_VISIBLE_PREDICATE = new Predicate<MetaDataDescription>()
    {
        @Override
        public boolean apply( MetaDataDescription description )
        {
            // A null description is rejected before it is wrapped; otherwise the field counts as
            // visible when its set of included phases is not zero.
            return description != null && new ReviewCustomFieldProperties( description ).getVisiblePhasesManager().getIncludedPhases() != 0;
        }
    };

    /**
     * Accepts the review fields that an integration with an outside system set up (their target
     * type is Review, see Engine.metaDataDescriptionCreateSelectField), whose values the outside
     * system knows too.
     */
    public static final Predicate<MetaDataDescription> REVIEW_EXTERNAL_PREDICATE = new Predicate<MetaDataDescription>()
    {
        @Override
        public boolean apply( MetaDataDescription description )
        {
            // Compares the target type with the simple class name, "Review", not the fully
            // qualified one.
            return description != null && Review.class.getSimpleName().equals( description.getTargetType() );
        }
    };

    private MetaDataUtilities()
    {
    }

    /** The titles of the field's active items, one a line, as the administration form edits them. */
    public static String convertDropdownsToString( MetaDataDescription description )
    {
        final List<String> titles = new ArrayList<String>();
        for ( MetaDataSelectItem item : description.getDropDownMetaItems( true ) )
            titles.add( item.getTitle() );
        // No trailing newline; a field without active items yields the empty string.
        return String.join( "\n", titles );
    }

    /** The items' values, one a line. */
    public static String convertItemSetToStringValue( Collection<? extends IDropDownItem> items )
    {
        final List<String> values = new ArrayList<String>();
        for ( IDropDownItem item : items )
            values.add( item.getValue() );
        // Same format that convertStringValueToItemSet reads back, so an item set round-trips as
        // long as the values contain no newline.
        return String.join( "\n", values );
    }

    /** The items whose values the text names (one a line), in the order of the items; none for no text. */
    public static <I extends IDropDownItem> Set<I> convertStringValueToItemSet( String text, List<I> items )
    {
        final Set<I> selected = new LinkedHashSet<I>();
        if ( text == null )
            return selected;
        // Duplicate lines collapse, and lines naming no item in the list are simply ignored.
        final Set<String> values = new LinkedHashSet<String>( Arrays.asList( text.split( "\n" ) ) );
        // Walking the items rather than the text makes the result follow the list's order; for
        // example the text "7\n3" with items valued 3 and 7 returns the item valued 3 first.
        for ( I item : items )
            if ( values.contains( item.getValue() ) )
                selected.add( item );
        return selected;
    }

    /** The ids of the items (their values), without items that name none. */
    public static Set<Integer> convertMetaDataItemsToItemIds( Collection<? extends IDropDownItem> items )
    {
        final Set<Integer> ids = new LinkedHashSet<Integer>();
        for ( IDropDownItem item : items )
        {
            final Integer id = MetaDataObject.getDropDownValueAsId( item );
            // Items whose value gives 0 as an id are left out of the result.
            if ( id != 0 )
                ids.add( id );
        }
        return ids;
    }

    /**
     * Makes the field's items the given titles, in their order: an item whose title is given again
     * stays (and is offered again if it was retired), a new title becomes a new item, an item whose
     * title is no longer given is retired (values that chose it keep it). Blank titles are skipped
     * but keep their place in the numbering. Whether anything changed.
     */
    public static boolean recomputeDropDownItems( String[] titles, MetaDataDescription description )
    {
        final Map<String, MetaDataSelectItem> existing = new HashMap<String, MetaDataSelectItem>();
        // Inactive items are included so a title given again can bring its old item back; with two
        // items of one title only the first is kept in the map.
        for ( MetaDataSelectItem item : description.getDropDownMetaItems( false ) )
            existing.putIfAbsent( item.getTitle(), item );
        final Engine engine = description.getEngine();
        // Titles already handled; the add in the loop doubles as the duplicate check.
        final Set<String> kept = new LinkedHashSet<String>();
        boolean changed = false;
        for ( int i = 0; i < titles.length; i++ )
        {
            // Titles are trimmed, so " A " and "A" count as the same item.
            final String title = titles[i] == null ? "" : titles[i].trim();
            // For titles {"A", "", "B", "A"}, A gets position 1, the blank is skipped, B gets 3
            // and the second A is ignored.
            if ( title.isEmpty() || !kept.add( title ) )
                continue;
            final MetaDataSelectItem item = existing.get( title );
            if ( item == null )
            {
                // New items get an empty help text and the position i + 1.
                engine.metaDataSelectItemCreate( description, title, "", i + 1 );
                changed = true;
            }
            else if ( !item.isActive() || item.getSequenceNumber() != i + 1 )
            {
                item.setActive( true );
                item.setSequenceNumber( i + 1 );
                item.save( true );
                changed = true;
            }
        }
        // Only items in the map can be retired; an item that is already inactive is left as it is,
        // and retiring keeps its position.
        for ( MetaDataSelectItem item : existing.values() )
        {
            if ( item.isActive() && !kept.contains( item.getTitle() ) )
            {
                item.setActive( false );
                item.save( true );
                changed = true;
            }
        }
        return changed;
    }
}
