/*
 * Shows a multi-selection custom field as a multi-select list box whose entries mirror the field's
 * item list in order. Reading and writing the selected set both walk items by index, so list box
 * positions and items must stay aligned. A user change fires a value change event with the new
 * set. When the field reports invalid items, the field's items are reset and the list box is
 * rebuilt, keeping the selection the user just made.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.common.collect.Sets;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.ListBox;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MultiSelectionCustomFieldViewImpl extends AbstractCustomFieldViewImpl<ListBox>
{
	final private List<String> items;

	protected MultiSelectionCustomFieldViewImpl( Grid parent, final ICustomFieldMultiSelection field,
			CustomFieldLayout layout, IHtmlLinkifier linkifier, IAsyncContext linkifyContext, int startColumnIndex )
	{
		// The true argument lets the list box hold several selections; no default value is passed,
		// so the default state is nothing selected.
		super( parent, field, layout, linkifier, linkifyContext, new ListBox( true ), null, startColumnIndex );
		this.items = field.getItems();

		fillListBox();

		widget.addChangeHandler( new ChangeHandler()
		{
			@Override
			public void onChange( ChangeEvent changeEvent )
			{
				Set<String> newValue = getValue();
				ValueChangeEvent.fire( MultiSelectionCustomFieldViewImpl.this, newValue );

				if( !field.getInvalidItems().isEmpty() )
				{
					field.resetItems();
					fillListBox( newValue );
				}
			}
		} );
	}

	private void fillListBox()
	{
		fillListBox( Collections.<String>emptySet() );
	}

	private void fillListBox( Set<String> selectedValue )
	{
		// Clearing first keeps a rebuild from adding every item a second time.
		widget.clear();

		for( String item : this.items )
		{
			widget.addItem( item );
		}

		// An empty selection deselects every entry instead of setting an empty set.
		if( selectedValue.isEmpty() )
		{
			this.setDefaultValue();
		}
		else
		{
			this.setValue( selectedValue );
		}
	}

	@Override
	public void setDefaultValue()
	{
		for( int i = 0; i < widget.getItemCount(); i++ )
		{
			widget.setItemSelected( i, false );
		}
	}

	@Override
	public Set<String> getValue()
	{
		Set<String> value = Sets.newHashSetWithExpectedSize( items.size() );
		int index = 0;

		for( String item : items )
		{
			if( widget.isItemSelected( index++ ) )
			{
				value.add( item );
			}
		}

		return value;
	}

	@Override
	public void setValue( Set<String> value )
	{
		int index = 0;

		// Values missing from items are appended to both items and the list box so they stay
		// aligned and can be selected; with items A, B, C and value {C, D}, D becomes entry 3 and
		// the selections come out false, false, true, true.
		for( String theValue : value )
		{
			if( !items.contains( theValue ) )
			{
				items.add( theValue );
				widget.addItem( theValue );
			}
		}

		for( String item : items )
		{
			widget.setItemSelected( index++, value.contains( item ) );
		}
	}
}
