/*
 * Maps each given field description to a set of display texts read from a metadata object. Text
 * fields give their one string, and selection fields give the display names of the chosen items.
 * Every field gets an entry, so the client receives every title even when the object holds no
 * values.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.HashMap;
import java.util.HashSet;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * Turns the server's custom field values into the form the clients' custom fields (DMCustomField
 * and its kinds) take: per field title, the set of value texts (a text, or the titles of the chosen
 * items).
 */
public class CustomFieldServerDMFactory
{
    /**
     * A factory for clients of the build; the values have the same form for every build that
     * has custom fields.
     */
    public CustomFieldServerDMFactory( int clientBuild )
    {
    }

    /**
     * The values of the fields in the object, the user's values of per-user fields when a user is
     * given: every field's title with its value texts (none for a field without a value or one the
     * object does not hold; a text field's value is its one text, empty when it has none, as the
     * web client reads it).
     */
    public HashMap<String, HashSet<String>> getValues( Iterable<MetaDataDescription> fields, MetaDataObject values, User user )
    {
        final HashMap<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
        for ( MetaDataDescription field : fields )
        {
            // The set goes into the map before any value is read, so a field skipped by the
            // continue below still appears with its defaults.
            final HashSet<String> texts = new HashSet<String>();
            result.put( field.getTitle(), texts );
            // Text fields start with the empty string so they always have one value; a text found
            // below replaces it.
            if ( field.getType() == MetaDataDescription.Type.STRING || field.getType() == MetaDataDescription.Type.STRINGBIG )
                texts.add( "" );
            if ( values == null || values.getField( field.getTitle() ) == null )
                continue;
            // Per-user fields are read for the given user; all other fields are read with a null
            // owner.
            final User owner = field.isPerUser() ? user : null;
            switch ( field.getType() )
            {
                case STRING:
                case STRINGBIG:
                    final String text = values.getObjectAsString( owner, field.getTitle() );
                    // A null text keeps the empty-string default.
                    if ( text != null )
                    {
                        texts.clear();
                        texts.add( text );
                    }
                    break;
                case MULTI_SELECTION:
                    for ( IDropDownItem item : values.getMultiSelectItems( owner, field.getTitle() ) )
                        texts.add( item.getDisplayName() );
                    break;
                // Any other type is read as a single selection; when no item is chosen the set
                // stays empty.
                default:
                    final IDropDownItem item = values.getSelectItem( owner, field.getTitle() );
                    if ( item != null )
                        texts.add( item.getDisplayName() );
                    break;
            }
        }
        return result;
    }
}
