/*
 * Locator for a place named by a string; it sorts after locators of earlier LocatorType constants
 * and by string order among labels, and its equality and hash depend only on the label.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * A place named by a label, such as an element of a model file.
 */
public class LabelLocator implements ILocator
{
	private static final long serialVersionUID = 1L;

	private String label;

	/** For GWT-RPC. */
	protected LabelLocator()
	{
	}

	/**
	 * The label must be non-null, because compareTo, equals and hashCode all dereference it.
	 */
	public LabelLocator(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	@Override
	public LocatorType getType()
	{
		return LocatorType.LABEL;
	}

	@Override
	public int compareTo(ILocator other)
	{
		int byType = getType().compareTo(other.getType());
		if (byType != 0)
			return byType;
		// The cast holds because equal types mean the other object is a LabelLocator.
		// String.compareTo orders by character code, so "B" sorts before "a".
		return label.compareTo(((LabelLocator) other).label);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof LabelLocator && label.equals(((LabelLocator) obj).label);
	}

	@Override
	public int hashCode()
	{
		return label.hashCode();
	}

	@Override
	public String toString()
	{
		return label;
	}
}
