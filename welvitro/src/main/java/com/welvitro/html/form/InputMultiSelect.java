/*
 * Multiple-choice select over drop-down items. The selection is kept as one string value, which
 * MetaDataUtilities converts to and from a set of items. Validation enforces a minimum and maximum
 * number of selected items. When read-only, the selected display names are printed one per line;
 * otherwise a select element with the multiple attribute is printed, sized by the item count and
 * capped at maxHeight. Submitted values arrive through setValueArray and are joined with newlines.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputMultiSelect<I extends IDropDownItem> extends AbstractInputItems<I> implements IInputMultiValued
{
    /**
     * Maximum number of rows the select shows before it scrolls.
     */
    private static final int DEFAULT_MAX_HEIGHT = 8;

    @Override
    public String validateImpl()
    {
        // Inconsistent limits are reported before the selection count is checked, so a wrongly set
        // min or max surfaces as a validation error.
        if ( minSelectedItems > maxSelectedItems )
            return "Invalid min/max selected items: " + minSelectedItems + ".." + maxSelectedItems;

        int numSelectedItems = getSelectedItems().size();

        if ( numSelectedItems < minSelectedItems )
        {
            // Uses singular wording when the minimum is one.
            if ( minSelectedItems == 1 )
                return "Must select at least one item; you haven't selected any";
            else
                return "Must select at least " + minSelectedItems + " items; you've selected " + numSelectedItems;
        }
        else if ( numSelectedItems > maxSelectedItems )
        {
            return "Must not select more than " + maxSelectedItems + " items; you selected " + numSelectedItems + " items";
        }
        else
        {
            return null;
        }
    }

    /**
     * Intentionally empty, so counts are checked only on the server by validateImpl.
     */
    @Override
    public void printValidationJavascript(HtmlWriter out) throws IOException
    {
    }

    @Override
    public void printFormElement( FormContainer container, final HtmlWriter out ) throws IOException
    {
        // An invisible input prints nothing at all, not even a hidden value.
        if ( !isVisible() )
            return;

        if ( isReadOnly() )
        {
            out.print( "<div class=\"PromptTableText\">" );
            for ( I item : getSelectedItems() )
                out.print( ESAPI.encoder().encodeForHTML( getDisplayName( item ) ) + "<br/>" );
            out.println( "</div>" );
        }
        else
        {
            List<I> items = getItems();
            Set<I> selected = getSelectedItems();

            out.print( "<select class=\"PlainText\" name=\"" +
                    getName() +
                    "\" id=\"" +
                    getName() +
                    "\"" );
            // The height is min(maxHeight, item count). With the default of 8, twenty items give 8
            // rows, while three items give 3.
            out.print( " multiple size=\"" + getSelectTagHeight() + "\"" );
            out.println( ">" );
            for ( I item : items )
            {
                out.print( "<option value=\"" + ESAPI.encoder().encodeForHTML( item.getValue() ) + "\"" );
                // Selection is tested with Set.contains, which depends on the items' equals and
                // hashCode.
                if ( selected.contains( item ) )
                    out.print( " selected" );
                out.print( ">" );
                out.print( ( ESAPI.encoder().encodeForHTML( getDisplayName( item ) ) ) );

                out.println( "</option>" );
            }
            out.print( "</select>" );
        }
    }

    public void setDefaultValue(I ... items)
    {
        setDefaultValue( Arrays.asList( items ) );
    }

    public void setDefaultValue(Collection<I> items)
    {
        setDefaultValue( MetaDataUtilities.convertItemSetToStringValue(items) );
    }

    public void setValue(Set<I> items)
    {
        setValue(MetaDataUtilities.convertItemSetToStringValue(items));
    }

    @Override
    public void setValueArray( String[] values )
    {
        // A submitted {"a","b"} is stored as "a\nb", the same single-string form that
        // getSelectedItems converts back.
        setValue( StringUtils.join( values, '\n' ) );
    }

    public Set<I> getSelectedItems()
    {
        String list = getValue();

        // Defaults apply only while nothing is set and the form has not been submitted, so a
        // submission that clears every option does not bring the defaults back.
        if ( list == null && !getForm().wasSubmitted() )
            list = getDefaultValue();

        return MetaDataUtilities.convertStringValueToItemSet(list, getItems() );
    }

    /**
     * Matches item values ignoring case and skips items with blank values. It returns the item's
     * own display name, or null when the value is blank or no item matches.
     */
    public String getItemTitle(final String value)
    {
        List<I> items = getItems();
        if ( StringUtils.isNotBlank(value) )
        {
            for ( I item : items )
            {
                String itemValue = item.getValue();
                if ( StringUtils.isBlank(itemValue) )
                    continue;

                if ( itemValue.equalsIgnoreCase(value) )
                    return item.getDisplayName();
            }
        }
        return null;
    }

    public void setMinSelectedItems( int min )
    {
        // Not checked against the maximum here; validateImpl reports min greater than max.
        minSelectedItems = min;
    }

    public void setMaxSelectedItems( int max )
    {
        maxSelectedItems = max;
    }

    public void setMaxHeight( int max )
    {
        maxHeight = max;
    }

    protected int getSelectTagHeight()
    {
        return Math.min( maxHeight, getItems().size() );
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    private boolean visible = true;
    private int minSelectedItems = 0;
    private int maxSelectedItems = Integer.MAX_VALUE;
    private int maxHeight = DEFAULT_MAX_HEIGHT;
}
