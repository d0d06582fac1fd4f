/*
 * Models one custom field definition and stores it in table metadatadescription. A definition is
 * either read from a row through the ResultSet constructor, using COLUMNS, or built in memory, in
 * which case it gets its id on its first write, which inserts the row. Every setter of a stored
 * property calls save, and write then updates only the changeable columns. Selection items come
 * from the engine and are sorted here by the field's ordering. validateInput checks text values
 * against the length limits and the validator, and visit dispatches on the type so that
 * MetaDataObject can walk its fields with a visitor.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.welvitro.ccollab.datamodel.client.CustomFieldOrderingType;

/**
 * A custom field (table metadatadescription): its category (the kind of objects whose values it
 * holds, e.g. "AdminReviewFields"), title (the key of its values), description, type, length
 * limits and validator of text fields, its position among the fields of its category, whether it
 * is active, whether each participant has a value of his own (per user), and the settings that
 * ReviewCustomFieldProperties and SelectCustomFieldProperties read. Changes are saved following
 * the engine's save mode.
 */
public class MetaDataDescription extends EngineObjectBase
{
    /** The kinds of custom fields, with the bounds of their length limits. */
    public enum Type
    {
        /**
         * Text types bound their length limits by these ranges. Selection types use 0 for both
         * bounds, and validateInput never reads them because it skips non-text types.
         */
        STRING( "Text", 0, 255 ),
        STRINGBIG( "Multi-line Text", 0, 65535 ),
        SELECTION( "Drop-down List", 0, 0 ),
        MULTI_SELECTION( "Multi-select List", 0, 0 ),
        TREE_SELECTION( "Hierarchical Drop-down Lists", 0, 0 );

        private final String label;
        private final int smallestMinimum;
        private final int largestMaximum;

        private Type( String label, int smallestMinimum, int largestMaximum )
        {
            this.label = label;
            this.smallestMinimum = smallestMinimum;
            this.largestMaximum = largestMaximum;
        }

        /** The name shown in forms. */
        public String getLabel()
        {
            return label;
        }

        public int getSmallestMinimum()
        {
            return smallestMinimum;
        }

        public int getLargestMaximum()
        {
            return largestMaximum;
        }

        /** The type with the name, in any case; null for no name or an unknown one. */
        public static Type fromString( String name )
        {
            // Matching ignores the case and surrounding blanks of the name, so " string " gives
            // STRING. Unlike valueOf, it returns null instead of throwing.
            if ( name == null )
                return null;
            for ( Type type : values() )
                if ( type.name().equalsIgnoreCase( name.trim() ) )
                    return type;
            return null;
        }
    }

    /**
     * The column order must match the indexes the ResultSet constructor reads, and the table must
     * be aliased as d.
     */
    static final String COLUMNS = "d.metadatadescription_id, d.metadatadescription_category, d.metadatadescription_title, "
                                  + "d.metadatadescription_description, d.metadatadescription_type, d.metadatadescription_minimum, "
                                  + "d.metadatadescription_maximum, d.metadatadescription_validator, d.metadatadescription_sequencenumber, "
                                  + "d.metadatadescription_active, d.metadatadescription_peruser, d.metadatadescription_targettype, "
                                  + "d.metadatadescription_visiblephases, d.metadatadescription_visiblesubphases, "
                                  + "d.metadatadescription_mandatoryphases, d.metadatadescription_allowrework, "
                                  + "d.metadatadescription_modifyrole, d.metadatadescription_ordering";

    /**
     * Null until the first write inserts the row; delete sets it back to null.
     */
    private Integer id;
    private final String category;
    private String title;
    private String description = "";
    private final Type type;
    private int minimum;
    private int maximum;
    private String validatorText = "";
    private int sequenceNumber;
    private boolean active = true;
    private final boolean perUser;
    private String targetType;
    private int visiblePhases = 0x7f;
    private boolean visibleSubPhases = true;
    private int mandatoryPhases;
    private boolean allowToRework;
    private Integer modifyRole;
    private CustomFieldOrderingType ordering = CustomFieldOrderingType.NONE;

    /**
     * A new active field of the category, shown in every phase, needed in none, with the type's
     * length limits; not saved yet.
     */
    public MetaDataDescription( Engine engine, String category, String title, Type type, boolean perUser )
    {
        super( engine );
        this.category = category;
        this.title = title;
        this.type = type;
        this.perUser = perUser;
        // The limits start at the widest the type allows: STRING gets 0 to 255, and a selection
        // type gets 0 and 0, where a maximum of 0 means no upper limit.
        this.minimum = type.getSmallestMinimum();
        this.maximum = type.getLargestMaximum();
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    MetaDataDescription( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.category = rs.getString( 2 );
        this.title = rs.getString( 3 );
        this.description = nullToEmpty( rs.getString( 4 ) );
        // valueOf throws IllegalArgumentException for a stored type name that is not an enum
        // constant, unlike fromString.
        this.type = Type.valueOf( rs.getString( 5 ) );
        this.minimum = rs.getInt( 6 );
        this.maximum = rs.getInt( 7 );
        this.validatorText = nullToEmpty( rs.getString( 8 ) );
        this.sequenceNumber = rs.getInt( 9 );
        // Flag columns hold Engine.CHAR_Y for true; any other value, NULL included, reads as
        // false. flag writes them back the same way.
        this.active = Engine.CHAR_Y.toString().equals( rs.getString( 10 ) );
        this.perUser = Engine.CHAR_Y.toString().equals( rs.getString( 11 ) );
        this.targetType = rs.getString( 12 );
        this.visiblePhases = rs.getInt( 13 );
        this.visibleSubPhases = Engine.CHAR_Y.toString().equals( rs.getString( 14 ) );
        this.mandatoryPhases = rs.getInt( 15 );
        this.allowToRework = Engine.CHAR_Y.toString().equals( rs.getString( 16 ) );
        // getInt returns 0 for SQL NULL, so wasNull is needed to tell "no role" from role 0.
        final int role = rs.getInt( 17 );
        this.modifyRole = rs.wasNull() ? null : role;
        this.ordering = CustomFieldOrderingType.fromStringValue( rs.getString( 18 ) );
    }

    private static String nullToEmpty( String text )
    {
        return text == null ? "" : text;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /** The kind of objects whose values the field holds, e.g. "AdminDefectFields". */
    public String getCategory()
    {
        return category;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
        save();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        // Null is stored as "", so the description is never null in memory or in the row.
        this.description = nullToEmpty( description );
        save();
    }

    public Type getType()
    {
        return type;
    }

    /** The least length of a text value. */
    public int getMinimum()
    {
        return minimum;
    }

    public void setMinimum( int minimum )
    {
        this.minimum = minimum;
        save();
    }

    /** The greatest length of a text value, 0 for none. */
    public int getMaximum()
    {
        return maximum;
    }

    public void setMaximum( int maximum )
    {
        this.maximum = maximum;
        save();
    }

    /**
     * A text field's regular expression that a value must match ("" for none); for a selection
     * field "true" shows its items in a filterable list.
     */
    public String getValidatorText()
    {
        return validatorText;
    }

    public void setValidatorText( String validatorText )
    {
        this.validatorText = nullToEmpty( validatorText );
        save();
    }

    /** The field's position among the fields of its category. */
    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber( int sequenceNumber )
    {
        this.sequenceNumber = sequenceNumber;
        save();
    }

    public boolean isActive()
    {
        return active;
    }

    /** Retires the field: its values stay, but it is no longer listed among the active fields. */
    public void makeInactive()
    {
        active = false;
        save();
    }

    /** Whether each participant of a review has a value of his own. */
    public boolean isPerUser()
    {
        return perUser;
    }

    /**
     * No save here, because only the insert writes the target type; it takes effect only if set
     * before the field's first write.
     */
    void setTargetType( String targetType )
    {
        this.targetType = targetType;
    }

    /** The simple class name of the kind of objects whose values an integration's field holds (see Engine.metaDataDescriptionCreateSelectField), null for others. */
    String getTargetType()
    {
        return targetType;
    }

    int getVisiblePhases()
    {
        return visiblePhases;
    }

    void setVisiblePhases( int visiblePhases )
    {
        this.visiblePhases = visiblePhases;
        save();
    }

    boolean isVisibleSubPhases()
    {
        return visibleSubPhases;
    }

    void setVisibleSubPhases( boolean visibleSubPhases )
    {
        this.visibleSubPhases = visibleSubPhases;
        save();
    }

    int getMandatoryPhases()
    {
        return mandatoryPhases;
    }

    void setMandatoryPhases( int mandatoryPhases )
    {
        this.mandatoryPhases = mandatoryPhases;
        save();
    }

    boolean isAllowToRework()
    {
        return allowToRework;
    }

    void setAllowToRework( boolean allowToRework )
    {
        this.allowToRework = allowToRework;
        save();
    }

    Integer getModifyRole()
    {
        return modifyRole;
    }

    void setModifyRole( Integer modifyRole )
    {
        this.modifyRole = modifyRole;
        save();
    }

    CustomFieldOrderingType getOrdering()
    {
        return ordering;
    }

    void setOrdering( CustomFieldOrderingType ordering )
    {
        this.ordering = ordering;
        save();
    }

    /** Removes the field with its items and values from the store, at once. */
    public void delete()
    {
        // Only a stored field has rows to remove. Clearing the id afterwards makes a later write
        // insert a new row.
        if ( id != null )
            getEngine().metaDataDescriptionDelete( this );
        id = null;
    }

    /**
     * The values of the fields of the category that belong to this field, e.g. its settings when
     * fields of that category are defined.
     */
    public MetaDataObject getMetaData( String category )
    {
        // The field itself is the target, so its settings are stored as custom field values under
        // this field's id.
        return MetaDataObject.createFromCategory( getEngine(), category, this );
    }

    /** The items of a selection field in the order they were defined, only the active ones when activeOnly. */
    public List<MetaDataSelectItem> getDropDownMetaItems( boolean activeOnly )
    {
        // An unsaved field has no stored items, so the engine is not asked, and the caller gets a
        // fresh list it may change.
        if ( id == null )
            return new ArrayList<MetaDataSelectItem>();
        return getEngine().metaDataSelectItemsFind( this, activeOnly );
    }

    /**
     * The items of a selection field as they are shown: sorted as the field's ordering says,
     * only the active ones when activeOnly (inactive ones still name the values they were chosen for).
     */
    public List<MetaDataSelectItem> getDropDownItems( boolean activeOnly )
    {
        // Copied so that sorting never reorders the list the engine returned.
        final List<MetaDataSelectItem> items = new ArrayList<MetaDataSelectItem>( getDropDownMetaItems( activeOnly ) );
        // Titles compare case-insensitively and List.sort is stable, so "b", "A", "a" sorted
        // ascending gives "A", "a", "b", with equal titles keeping their defined order. NONE keeps
        // the definition order.
        final Comparator<MetaDataSelectItem> byTitle = Comparator.comparing( MetaDataSelectItem::getTitle, String.CASE_INSENSITIVE_ORDER );
        if ( ordering == CustomFieldOrderingType.ASCENDING )
            items.sort( byTitle );
        else if ( ordering == CustomFieldOrderingType.DESCENDING )
            items.sort( byTitle.reversed() );
        return items;
    }

    /**
     * Why the text is no valid value of a text field (too short, too long, not matching the
     * validator), null when it is valid or the field holds no text.
     */
    public String validateInput( String text )
    {
        // Selection types hold item ids, to which these length and pattern rules don't apply.
        if ( type != Type.STRING && type != Type.STRINGBIG )
            return null;
        // Null counts as empty text, so with minimum 2 a null value returns the "at least 2
        // characters" message.
        final String value = text == null ? "" : text;
        if ( value.length() < minimum )
            return "'" + title + "' must have at least " + minimum + " characters.";
        // A maximum of 0 means no upper limit; with maximum 10, an 11-character text is refused.
        if ( maximum > 0 && value.length() > maximum )
            return "'" + title + "' may have at most " + maximum + " characters.";
        // Only single-line text uses the validator, and an empty value skips it, so a field with
        // minimum 0 can stay blank.
        if ( type == Type.STRING && !validatorText.isEmpty() && !value.isEmpty() )
        {
            try
            {
                // Pattern.matches needs the whole value to match: the validator [0-9]+ accepts
                // "42" but refuses "42a". The pattern is compiled on every call.
                if ( !Pattern.matches( validatorText, value ) )
                    return "'" + value + "' is not a valid value for '" + title + "'.";
            }
            catch ( PatternSyntaxException e )
            {
                // A malformed validator is returned as the reason instead of throwing, so the
                // caller handles it like any other invalid input.
                return "The validator of '" + title + "' is no valid regular expression: " + e.getDescription();
            }
        }
        return null;
    }

    /** Calls the visitor's method for the field's type with the field and the values. */
    public void visit( IMetaDataVisitor visitor, MetaDataObject object )
    {
        switch ( type )
        {
            case STRING:
                visitor.visitStringCustomField( this, object );
                break;
            case STRINGBIG:
                visitor.visitBigStringCustomField( this, object );
                break;
            case SELECTION:
                visitor.visitSelectionCustomField( this, object );
                break;
            case TREE_SELECTION:
                visitor.visitTreeSelectionCustomField( this, object );
                break;
            // MULTI_SELECTION is the only type left to reach default.
            default:
                visitor.visitMultiSelectionCustomField( this, object );
                break;
        }
    }

    /**
     * Encodes booleans the way the ResultSet constructor decodes them.
     */
    private static String flag( boolean value )
    {
        return ( value ? Engine.CHAR_Y : Engine.CHAR_N ).toString();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // The insert and the update share parameters 1 to 13. The insert adds category, type,
        // per-user and target type as 14 to 17, while the update binds the id as 14, so those four
        // columns never change once written.
        final boolean insert = id == null;
        final String sql = insert
            ? "INSERT INTO metadatadescription (metadatadescription_title, metadatadescription_description, metadatadescription_minimum, "
              + "metadatadescription_maximum, metadatadescription_validator, metadatadescription_sequencenumber, metadatadescription_active, "
              + "metadatadescription_visiblephases, metadatadescription_visiblesubphases, metadatadescription_mandatoryphases, "
              + "metadatadescription_allowrework, metadatadescription_modifyrole, metadatadescription_ordering, metadatadescription_category, "
              + "metadatadescription_type, metadatadescription_peruser, metadatadescription_targettype) "
              + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            : "UPDATE metadatadescription SET metadatadescription_title = ?, metadatadescription_description = ?, metadatadescription_minimum = ?, "
              + "metadatadescription_maximum = ?, metadatadescription_validator = ?, metadatadescription_sequencenumber = ?, "
              + "metadatadescription_active = ?, metadatadescription_visiblephases = ?, metadatadescription_visiblesubphases = ?, "
              + "metadatadescription_mandatoryphases = ?, metadatadescription_allowrework = ?, metadatadescription_modifyrole = ?, "
              + "metadatadescription_ordering = ? WHERE metadatadescription_id = ?";
        // Generated keys are requested in both cases but read only after the insert.
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setString( 1, title );
            statement.setString( 2, description );
            statement.setInt( 3, minimum );
            statement.setInt( 4, maximum );
            statement.setString( 5, validatorText );
            statement.setInt( 6, sequenceNumber );
            statement.setString( 7, flag( active ) );
            statement.setInt( 8, visiblePhases );
            statement.setString( 9, flag( visibleSubPhases ) );
            statement.setInt( 10, mandatoryPhases );
            statement.setString( 11, flag( allowToRework ) );
            // With no role, setObject with Types.INTEGER stores SQL NULL, which the constructor
            // reads back as null through wasNull.
            statement.setObject( 12, modifyRole, java.sql.Types.INTEGER );
            // The enum name is stored, and the constructor turns it back through
            // CustomFieldOrderingType.fromStringValue.
            statement.setString( 13, ordering.name() );
            if ( insert )
            {
                statement.setString( 14, category );
                statement.setString( 15, type.name() );
                statement.setString( 16, flag( perUser ) );
                statement.setString( 17, targetType );
                statement.executeUpdate();
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    // The insert yields one generated key, which becomes the id, so later writes
                    // take the update branch.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
            else
            {
                statement.setInt( 14, id );
                statement.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        // Example: "custom field 12 (Severity)", or "custom field (new) (Severity)" before the
        // first write.
        return "custom field " + ( id != null ? id : "(new)" ) + " (" + title + ")";
    }
}
