/*
 * Reads and writes the custom field values of one target, through a cache kept per user. The first
 * read loads every value the target holds for the given fields, from the three value tables, into
 * values, keyed by user id and then by field id. A setter first normalizes the value to the stored
 * form for the field's type, then replaces its rows with a delete and inserts, then updates the
 * cache, so reads after a write need no query. Fields, users and targets without an id are saved
 * before a row needs their id. createCombined builds a read-only merge of several targets' values.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * The values of some custom fields for one object (the target: a review, a defect, a checklist
 * item, a field...; null for the fields' defaults), keyed by field title. A text field holds a
 * String, a selection or tree selection field the id of its item (Integer), a multi-selection
 * field a set of item ids. A per-user field holds a value per user as well as one without a user.
 * Values are read when first asked for and written at once (tables metadatavaluestring,
 * metadatavaluestringbig and metadatavalueinteger, a row per value and, for multi-selections, per item).
 */
public class MetaDataObject
{
    /**
     * Key for values without a user, both in the cache and in the _userid columns.
     */
    private static final int NO_USER = 0;
    /**
     * The _targetid under which the defaults (a null target) are stored.
     */
    private static final int DEFAULTS_TARGET = 0;

    private final Engine engine;
    /**
     * Kept in order, since visit and getKeys follow it. createCombined shares this list with the
     * per-target objects it loads.
     */
    private final List<MetaDataDescription> fields;
    private final IEngineObject target;
    /** By user id (NO_USER for values without a user), then by field id. */
    private Map<Integer, Map<Integer, Object>> values;

    private MetaDataObject( Engine engine, List<MetaDataDescription> fields, IEngineObject target )
    {
        this.engine = engine;
        this.fields = fields;
        this.target = target;
    }

    /** The values of the active fields of the category for the target (null: the defaults). */
    public static MetaDataObject createFromCategory( Engine engine, String category, IEngineObject target )
    {
        return new MetaDataObject( engine, engine.metaDataDescriptionsForCategory( category, true ), target );
    }

    /** The values of the fields for the target (null: the defaults). */
    public static MetaDataObject createFromFields( Engine engine, List<MetaDataDescription> fields, IEngineObject target )
    {
        // The list is copied, so later changes to the caller's list don't change this object's
        // fields.
        return new MetaDataObject( engine, new ArrayList<MetaDataDescription>( fields ), target );
    }

    /** The item id a drop-down value names, 0 for none (blank or not a number). */
    public static Integer getDropDownValueAsId( String value )
    {
        // Example: " 12 " gives 12, while "" or "abc" gives 0, which callers treat as no item.
        if ( value == null || value.trim().isEmpty() )
            return 0;
        try
        {
            return Integer.valueOf( value.trim() );
        }
        catch ( NumberFormatException e )
        {
            return 0;
        }
    }

    /** The id of the item, 0 for none. */
    public static Integer getDropDownValueAsId( IDropDownItem item )
    {
        // The item's value text is parsed as its id.
        return item == null ? 0 : getDropDownValueAsId( item.getValue() );
    }

    /** The field with the title, null if none. */
    public MetaDataDescription getField( String key )
    {
        // Titles compare exactly, case included; if two fields share a title, the first one wins.
        for ( MetaDataDescription field : fields )
            if ( field.getTitle().equals( key ) )
                return field;
        return null;
    }

    public List<MetaDataDescription> getFields()
    {
        return Collections.unmodifiableList( fields );
    }

    /** The titles of the fields. */
    public Collection<String> getKeys()
    {
        final List<String> keys = new ArrayList<String>();
        for ( MetaDataDescription field : fields )
            keys.add( field.getTitle() );
        return keys;
    }

    /** Calls the visitor for each field, in order. */
    public void visit( IMetaDataVisitor visitor )
    {
        for ( MetaDataDescription field : fields )
            field.visit( visitor, this );
    }

    private MetaDataDescription requireField( String key )
    {
        final MetaDataDescription field = getField( key );
        // An unknown title is treated as a caller error rather than an absent value, so it throws
        // instead of returning null.
        if ( field == null )
            throw new IllegalArgumentException( "no custom field " + key );
        return field;
    }

    /** The id the user's values are stored under; a user not yet written is written first. */
    private static int userId( User user )
    {
        if ( user == null )
            return NO_USER;
        // Saving the user here gives it an id before any value row refers to it.
        if ( user.getId() == null )
            user.save( true );
        return user.getId();
    }

    // ---------------------------------------------------------------- reading

    /** The value of the field without a user (see the class comment), null if none. */
    public Object getObject( String key )
    {
        return get( NO_USER, requireField( key ) );
    }

    public boolean isSet( String key )
    {
        // A value removed by unset, or set to empty text, counts as not set, because neither
        // leaves a cached entry.
        return getObject( key ) != null;
    }

    /** The value as text: the text, the item id, or the item ids one a line; null if none. */
    public String getObjectAsString( String key )
    {
        return asString( get( NO_USER, requireField( key ) ) );
    }

    /** The user's value as text (see getObjectAsString); a null user reads the value without a user. */
    public String getObjectAsString( User user, String key )
    {
        return asString( get( userId( user ), requireField( key ) ) );
    }

    private static String asString( Object value )
    {
        // Multi-selection ids are joined one per line, so {3, 5} gives "3\n5", the same form
        // normalize splits when such text is set back.
        if ( value instanceof Set )
        {
            final List<String> ids = new ArrayList<String>();
            for ( Object id : (Set<?>) value )
                ids.add( id.toString() );
            return String.join( "\n", ids );
        }
        return value == null ? null : value.toString();
    }

    /** The chosen item of a selection field, null if none. */
    public IDropDownItem getSelectItem( String key )
    {
        return getSelectItem( null, key );
    }

    public IDropDownItem getSelectItem( User user, String key )
    {
        final MetaDataDescription field = requireField( key );
        final Object value = get( userId( user ), field );
        // A text value or no value gives null. The item search includes inactive items, so a
        // retired choice still resolves.
        return value instanceof Integer ? findItem( field, (Integer) value ) : null;
    }

    /** The chosen items of a multi-selection field, in the order of the field's items; empty if none. */
    public Collection<IDropDownItem> getMultiSelectItems( String key )
    {
        return getMultiSelectItems( null, key );
    }

    public Collection<IDropDownItem> getMultiSelectItems( User user, String key )
    {
        final MetaDataDescription field = requireField( key );
        final Object value = get( userId( user ), field );
        final List<IDropDownItem> items = new ArrayList<IDropDownItem>();
        // Walks the field's items in their shown order, so the result follows the field's
        // ordering, and ids that match no item are dropped.
        if ( value instanceof Set )
            for ( MetaDataSelectItem item : field.getDropDownItems( false ) )
                if ( ( (Set<?>) value ).contains( item.getId() ) )
                    items.add( item );
        return items;
    }

    /**
     * The value as shown: the text or the titles of the chosen items (joined by the separator),
     * or the default text when there is none.
     */
    public String getDisplayString( String key, String defaultText, String separator )
    {
        return display( requireField( key ), NO_USER, defaultText, separator );
    }

    /** The user's value as shown (see getDisplayString). */
    public String getPerUserDisplayString( String key, String defaultText, String separator, User user )
    {
        return display( requireField( key ), userId( user ), defaultText, separator );
    }

    private String display( MetaDataDescription field, int userId, String defaultText, String separator )
    {
        final Object value = get( userId, field );
        if ( value == null )
            return defaultText;
        if ( value instanceof String )
            return (String) value;
        final List<String> titles = new ArrayList<String>();
        // A selection value matches one item id, and a multi-selection matches any id in its set.
        // If no item matches, for example because the item is gone, the default text is returned.
        for ( MetaDataSelectItem item : field.getDropDownItems( false ) )
            if ( value instanceof Set ? ( (Set<?>) value ).contains( item.getId() ) : value.equals( item.getId() ) )
                titles.add( item.getTitle() );
        return titles.isEmpty() ? defaultText : String.join( separator, titles );
    }

    private static IDropDownItem findItem( MetaDataDescription field, Integer id )
    {
        // A linear search over all items, inactive ones included.
        for ( MetaDataSelectItem item : field.getDropDownMetaItems( false ) )
            if ( item.getId().equals( id ) )
                return item;
        return null;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Sets the value of the field without a user: a String for text fields, an item id (Integer)
     * for selection fields, a collection of item ids for multi-selection fields; null or empty
     * text removes the value.
     */
    public void setObject( String key, Object value )
    {
        put( NO_USER, requireField( key ), value );
    }

    /** Sets the user's value (see setObject); a null user sets the value without a user. */
    public void setPerUserObject( String key, Object value, User user )
    {
        put( userId( user ), requireField( key ), value );
    }

    public void setString( String key, String value )
    {
        setObject( key, value );
    }

    public void setString( User user, String key, String value )
    {
        setPerUserObject( key, value, user );
    }

    /** Chooses the item (null: none) of a selection field. */
    public void setSelectItem( String key, IDropDownItem item )
    {
        setSelectItem( null, key, item );
    }

    public void setSelectItem( User user, String key, IDropDownItem item )
    {
        final Integer id = MetaDataObject.getDropDownValueAsId( item );
        // Id 0 (no item, or an unreadable value) removes the value instead of storing 0.
        put( userId( user ), requireField( key ), id == 0 ? null : id );
    }

    /** Chooses the items of a multi-selection field. */
    public void setMultiSelectItems( String key, Collection<? extends IDropDownItem> items )
    {
        setMultiSelectItems( null, key, items );
    }

    public void setMultiSelectItems( User user, String key, Collection<? extends IDropDownItem> items )
    {
        // Null items remove the value.
        put( userId( user ), requireField( key ), items == null ? null : MetaDataUtilities.convertMetaDataItemsToItemIds( items ) );
    }

    /** Removes the value of the field without a user. */
    public void unset( String key )
    {
        put( NO_USER, requireField( key ), null );
    }

    // ---------------------------------------------------------------- storage

    private static String table( MetaDataDescription field )
    {
        // Selection, tree selection and multi-selection ids all go to the integer table; load and
        // put rely on this same mapping.
        switch ( field.getType() )
        {
            case STRING:
                return "metadatavaluestring";
            case STRINGBIG:
                return "metadatavaluestringbig";
            default:
                return "metadatavalueinteger";
        }
    }

    private Connection connection()
    {
        // The connection is asked of the engine on every call, never held here.
        return engine.getImplData().getConnection();
    }

    /** The id the values are stored under; a target not yet written is written first. */
    private int targetId()
    {
        if ( target == null )
            return DEFAULTS_TARGET;
        // An unsaved target is saved so that its value rows have an id to refer to.
        if ( target.getId() == null )
            target.save( true );
        return target.getId();
    }

    private Object get( int userId, MetaDataDescription field )
    {
        // The first read loads all values at once, and later reads come from the cache.
        if ( values == null )
            values = load();
        final Map<Integer, Object> ofUser = values.get( userId );
        // A field without an id has no stored value.
        return ofUser == null || field.getId() == null ? null : ofUser.get( field.getId() );
    }

    private Map<Integer, Map<Integer, Object>> load()
    {
        final Map<Integer, Map<Integer, Object>> loaded = new HashMap<Integer, Map<Integer, Object>>();
        // A target without an id has no rows yet, so nothing is queried and targetId, which would
        // save the target, is not called.
        if ( target != null && target.getId() == null )
            return loaded;
        final Map<Integer, MetaDataDescription> byId = new HashMap<Integer, MetaDataDescription>();
        for ( MetaDataDescription field : fields )
            if ( field.getId() != null )
                byId.put( field.getId(), field );
        // If no field in the list has been saved, no row could match.
        if ( byId.isEmpty() )
            return loaded;
        // All three tables are read because fields of different types share one target.
        for ( String table : new String[] { "metadatavaluestring", "metadatavaluestringbig", "metadatavalueinteger" } )
        {
            final String sql = "SELECT " + table + "_fieldid, " + table + "_userid, " + table + "_value FROM " + table + " WHERE "
                               + table + "_targetid = ? ORDER BY " + table + "_value";
            try ( PreparedStatement query = connection().prepareStatement( sql ) )
            {
                query.setInt( 1, targetId() );
                try ( ResultSet rs = query.executeQuery() )
                {
                    while ( rs.next() )
                    {
                        final MetaDataDescription field = byId.get( rs.getInt( 1 ) );
                        // Rows of fields outside this object's list are skipped, as are rows in a
                        // table other than the one the field's type uses.
                        if ( field == null || !table.equals( table( field ) ) )
                            continue;
                        // Rows are grouped by their _userid, NO_USER included.
                        final Map<Integer, Object> ofUser = loaded.computeIfAbsent( rs.getInt( 2 ), key -> new HashMap<Integer, Object>() );
                        if ( field.getType() == MetaDataDescription.Type.MULTI_SELECTION )
                            ( (Set<Integer>) ofUser.computeIfAbsent( field.getId(), key -> new LinkedHashSet<Integer>() ) ).add( rs.getInt( 3 ) );
                        else if ( table.equals( "metadatavalueinteger" ) )
                            ofUser.put( field.getId(), rs.getInt( 3 ) );
                        else
                            ofUser.put( field.getId(), rs.getString( 3 ) );
                    }
                }
            }
            catch ( SQLException e )
            {
                // SQL failures become an unchecked DataModelException, so the getters declare no
                // SQLException.
                throw new DataModelException( "Could not read the custom field values: " + e.getMessage(), e );
            }
        }
        return loaded;
    }

    /** The value as stored for the field's type, null for none. */
    private static Object normalize( MetaDataDescription field, Object value )
    {
        // Null means "remove the value".
        if ( value == null )
            return null;
        switch ( field.getType() )
        {
            case STRING:
            case STRINGBIG:
                // Empty text counts as no value, so setting "" removes the row instead of storing
                // an empty string.
                return value.toString().isEmpty() ? null : value.toString();
            case MULTI_SELECTION:
                final Set<Integer> ids = new LinkedHashSet<Integer>();
                // A collection may hold Integers or their text. Any other value is read as ids one
                // per line, so "3\n5\nx" gives {3, 5, 0} before 0 is removed.
                if ( value instanceof Collection )
                {
                    for ( Object id : (Collection<?>) value )
                        ids.add( id instanceof Integer ? (Integer) id : getDropDownValueAsId( String.valueOf( id ) ) );
                }
                else
                {
                    for ( String id : value.toString().split( "\n" ) )
                        ids.add( getDropDownValueAsId( id ) );
                }
                // Removes the 0 that blank or unreadable entries became; an empty result removes
                // the value.
                ids.remove( 0 );
                return ids.isEmpty() ? null : ids;
            default:
                // For selection and tree selection, an Integer is kept and any other value is
                // parsed: "7" gives 7, while "" gives 0, which is stored as no value.
                final Integer id = value instanceof Integer ? (Integer) value : getDropDownValueAsId( value.toString() );
                return id == 0 ? null : id;
        }
    }

    private void put( int userId, MetaDataDescription field, Object value )
    {
        // A merge of several targets has no single target to write to, so every setter refuses.
        if ( combined )
            throw new IllegalStateException( "The combined values of several objects are not changed." );
        // The field needs an id before any of its rows can refer to it.
        if ( field.getId() == null )
            field.save( true );
        // Normalized before anything is written. The get that follows loads the cache if needed,
        // so values is not null when it is updated at the end.
        final Object stored = normalize( field, value );
        get( userId, field );
        final String table = table( field );
        // May save the target to give it an id, which must happen before the delete uses it.
        final int targetId = targetId();
        // The old rows for this field, target and user are deleted first, so a write always
        // replaces them: changing a multi-selection from {1, 2} to {2, 3} deletes both rows and
        // inserts 2 and 3.
        try ( PreparedStatement delete = connection().prepareStatement(
            "DELETE FROM " + table + " WHERE " + table + "_fieldid = ? AND " + table + "_targetid = ? AND " + table + "_userid = ?" ) )
        {
            delete.setInt( 1, field.getId() );
            delete.setInt( 2, targetId );
            delete.setInt( 3, userId );
            delete.executeUpdate();
            if ( stored != null )
            {
                try ( PreparedStatement insert = connection().prepareStatement(
                    "INSERT INTO " + table + " (" + table + "_fieldid, " + table + "_targetid, " + table + "_userid, " + table + "_value) VALUES (?, ?, ?, ?)" ) )
                {
                    // A multi-selection gets one row per id; any other value gets a single row.
                    for ( Object single : stored instanceof Set ? (Set<?>) stored : Collections.singleton( stored ) )
                    {
                        insert.setInt( 1, field.getId() );
                        insert.setInt( 2, targetId );
                        insert.setInt( 3, userId );
                        // setObject binds a String for the text tables and an Integer for the
                        // integer table.
                        insert.setObject( 4, single );
                        insert.executeUpdate();
                    }
                }
            }
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not store the value of " + field + ": " + e.getMessage(), e );
        }
        // The cache is updated only after the statements succeed, so a thrown exception leaves the
        // cached value unchanged.
        final Map<Integer, Object> ofUser = values.computeIfAbsent( userId, key -> new HashMap<Integer, Object>() );
        if ( stored == null )
            ofUser.remove( field.getId() );
        else
            ofUser.put( field.getId(), stored );
    }

    /** Whether the values are those of several targets seen together (see createCombined), which are not changed. */
    private boolean combined;

    /**
     * The values of the fields that the targets hold, seen together (e.g. those of all items of a
     * review's checklists): a multi-selection holds the items any target chose, another field the
     * value of the first target that has one. They can't be changed.
     */
    public static MetaDataObject createCombined( Engine engine, List<MetaDataDescription> fields, List<? extends IEngineObject> targets )
    {
        // The merge has a null target, and put refuses to write, so nothing can reach the defaults
        // rows.
        final MetaDataObject result = new MetaDataObject( engine, new ArrayList<MetaDataDescription>( fields ), null );
        result.combined = true;
        // The cache is filled here, so get never loads for this object.
        result.values = new HashMap<Integer, Map<Integer, Object>>();
        // Each target is loaded by a separate object that shares the field list; a target without
        // an id contributes nothing.
        for ( IEngineObject target : targets )
            for ( Map.Entry<Integer, Map<Integer, Object>> ofUser : new MetaDataObject( engine, result.fields, target ).load().entrySet() )
            {
                final Map<Integer, Object> into = result.values.computeIfAbsent( ofUser.getKey(), key -> new HashMap<Integer, Object>() );
                for ( Map.Entry<Integer, Object> value : ofUser.getValue().entrySet() )
                {
                    // Multi-selections are unioned, and any other value keeps the first target's:
                    // sets {1, 2} and {2, 3} give {1, 2, 3}, while texts "x" then "y" give "x".
                    if ( value.getValue() instanceof Set )
                        ( (Set<Integer>) into.computeIfAbsent( value.getKey(), key -> new LinkedHashSet<Integer>() ) ).addAll( (Set<Integer>) value.getValue() );
                    else
                        into.putIfAbsent( value.getKey(), value.getValue() );
                }
            }
        return result;
    }
}
