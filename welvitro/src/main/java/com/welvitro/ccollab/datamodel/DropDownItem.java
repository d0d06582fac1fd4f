/*
 * Holds one immutable choice for a drop-down list: the stored value, the caption shown and
 * optional help text. Equality and hashing use only value and caption, and toString returns the
 * caption so printing the item shows what the user sees.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.Objects;

/**
 * A drop-down choice made of its value, caption and optional help text.
 */
public class DropDownItem implements IDropDownItem
{
	private final String value;
	private final String displayName;
	private final String helpText;

	public DropDownItem( String value, String displayName )
	{
		// Delegates with null help text.
		this( value, displayName, null );
	}

	public DropDownItem( String value, String displayName, String helpText )
	{
		this.value = value;
		this.displayName = displayName;
		this.helpText = helpText;
	}

	public String getValue()
	{
		return value;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getHelpText()
	{
		return helpText;
	}

	/**
	 * Items of the same class with the same value and caption are equal, so a freshly built item
	 * matches the one a list holds.
	 */
	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		// Comparing getClass rather than using instanceof keeps equals symmetric: a subclass
		// instance never equals a plain DropDownItem.
		if( o == null || o.getClass() != getClass() )
			return false;
		DropDownItem other = ( DropDownItem )o;
		// Help text is left out, so two items differing only in help text are equal;
		// Objects.equals lets value or caption be null.
		return Objects.equals( value, other.value ) && Objects.equals( displayName, other.displayName );
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the two fields equals compares, so equal items always share a hash code.
		return Objects.hash( value, displayName );
	}

	@Override
	public String toString()
	{
		return displayName;
	}
}
