/*
 * Static helpers the administration pages use for custom fields, keyed by a category index from 0
 * to 3 into CATEGORIES, where index 1 marks fields with a value per participant. They create
 * builders, list fields of a category and find their highest position through the Engine, and read
 * the edition's limits from Product.getFeatures. They also convert between the text shown in forms
 * and the stored values, and check phase settings through MandatoryPhasesManager. The message
 * constants are format strings whose %s slots take titles or values.
 */
package com.welvitro.ccollab.datamodel.customfields;

import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * The custom fields the administration pages manage, by category index: 0 review fields, 1
 * participant fields (a value per participant), 2 defect fields, 3 checklist fields.
 */
public final class CustomFieldUtils
{
    public static final String ALREADY_EXIST_MSG = "A custom field with the title '%s' already exists.";
    public static final String EMPTY_ID_MSG = "The custom field ID is empty.";
    public static final String INVALID_DEFAULT_VALUE_MSG = "'%s' is not a valid default value for the custom field '%s'.";
    public static final String INVALID_SETTING_COMBINATION_MSG = "A custom field must be visible in every phase in which it needs a value.";
    public static final String INVALID_TYPE_MSG = "'%s' is not a valid custom field type.";
    public static final String LIMIT_CUSTOM_FIELD_MSG = "%s %s allows no more custom fields of this kind.";
    public static final String MAX_LOWER_MIN_MSG = "The maximum length of '%s' is lower than its minimum length.";
    public static final String NO_LONGER_EXIST_MSG = "The custom field no longer exists; another administrator may have deleted it.";

    /**
     * Every method's index selects from this array, so an index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException. getCustomFieldLimit is the exception, because it never reads
     * the array.
     */
    private static final String[] CATEGORIES = { "AdminReviewFields", "AdminReviewParticipantFields", "AdminDefectFields", "AdminChecklistFields" };
    private static final int PARTICIPANT_INDEX = 1;

    private CustomFieldUtils()
    {
    }

    /** A builder of a new field of the category index. */
    public static CustomFieldBuilder getBuilder( String title, CustomFieldBuilder.Type type, int index )
    {
        // The per-user flag is set only for index 1, so only participant fields get a value per
        // participant.
        return new CustomFieldBuilder( title, type, CATEGORIES[index], index == PARTICIPANT_INDEX );
    }

    /** The active fields of the category index, by position (a list that can be reordered). */
    public static List<MetaDataDescription> getCustomFieldDescription( Engine engine, int index )
    {
        // The true argument asks for active fields only, unlike getMaxSequenceNumber.
        return engine.metaDataDescriptionsForCategory( CATEGORIES[index], true );
    }

    /** The highest position of a field of the category index (retired ones too), 0 if none. */
    public static int getMaxSequenceNumber( Engine engine, int index )
    {
        int max = 0;
        // Retired fields count too (false), so the result covers every stored position. For
        // example, with positions 2, 5 and a retired 7, it returns 7.
        for ( MetaDataDescription field : engine.metaDataDescriptionsForCategory( CATEGORIES[index], false ) )
            max = Math.max( max, field.getSequenceNumber() );
        return max;
    }

    /** How many fields of the category index the edition allows, -1 for no limit. */
    public static int getCustomFieldLimit( int index )
    {
        final IFeatures features = Product.getFeatures();
        // Any index other than 0, 1 or 2 falls through to the checklist limit.
        switch ( index )
        {
            case 0:
                return features.getReviewCustomFieldLimit();
            case 1:
                return features.getParticipantCustomFieldLimit();
            case 2:
                return features.getDefectCustomFieldLimit();
            default:
                return features.getChecklistCustomFieldLimit();
        }
    }

    /** The field's active item with the title, null if none. */
    private static MetaDataSelectItem findItem( MetaDataDescription field, String title )
    {
        // Only active items are searched, titles must match exactly including case, and the first
        // match wins.
        for ( MetaDataSelectItem item : field.getDropDownMetaItems( true ) )
            if ( item.getTitle().equals( title ) )
                return item;
        return null;
    }

    private static boolean isSelection( MetaDataDescription field )
    {
        // Every type other than the two text types counts as a selection, so SELECTION,
        // TREE_SELECTION and MULTI_SELECTION all resolve through items.
        return field.getType() != MetaDataDescription.Type.STRING && field.getType() != MetaDataDescription.Type.STRINGBIG;
    }

    /**
     * The value the text stands for in the field: the text itself for a text field, the id of the
     * item with the title for a selection field (null for blank text or no such item).
     */
    public static Object getValueFromString( String text, MetaDataDescription field )
    {
        if ( text == null )
            return null;
        if ( !isSelection( field ) )
            return text;
        // The text is trimmed before the lookup, and blank text gives null without searching. For
        // example, "  High " finds the item titled "High" and returns its id.
        final MetaDataSelectItem item = text.trim().isEmpty() ? null : findItem( field, text.trim() );
        return item == null ? null : item.getId();
    }

    /** Whether the text may be the field's default: a valid text, or the title of one of its items. */
    public static boolean isValidDefaultDisplayName( MetaDataDescription field, String text )
    {
        if ( !isSelection( field ) )
            return field.validateInput( text ) == null;
        // A selection default must be non-null and, after trimming, name an active item.
        return text != null && findItem( field, text.trim() ) != null;
    }

    /** The title of the item a stored selection value names (the value itself for a text field); null if none. */
    public static String getDefaultDisplayName( MetaDataDescription field, String value )
    {
        if ( value == null || !isSelection( field ) )
            return value;
        // Retired items are searched too (false), so a default whose item was retired still shows
        // its title. Values are compared with the trimmed stored value.
        for ( MetaDataSelectItem item : field.getDropDownMetaItems( false ) )
            if ( item.getValue().equals( value.trim() ) )
                return item.getTitle();
        return null;
    }

    /** Whether a field shown in the phases can need a value as the mandatory bits and rework flag say. */
    public static boolean validateNewPhaseValues( Set<Phase> visiblePhases, int mandatoryPhaseBits, boolean allowToRework )
    {
        // Valid when every phase the field needs a value to leave is among its visible phases.
        // NONE yields no mandatory phases, so any visible set passes, even an empty one. Both ways
        // of storing "completed" require inspection to be visible.
        return visiblePhases.containsAll( new MandatoryPhasesManager( mandatoryPhaseBits, allowToRework ).getMandatoryPhases() );
    }
}
