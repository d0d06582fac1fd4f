/*
 * Singleton locator for a whole file or review. It carries no position, so compareTo uses only the
 * type, equals matches any instance, and the hash is a constant.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The locator of the file (or review) as a whole. All instances are equal; use {@link #INSTANCE}.
 */
public class OverallLocator implements ILocator
{
	private static final long serialVersionUID = 1L;

	public static final OverallLocator INSTANCE = new OverallLocator();

	/** For GWT-RPC; use {@link #INSTANCE}. */
	private OverallLocator()
	{
	}

	@Override
	public LocatorType getType()
	{
		return LocatorType.OVERALL;
	}

	@Override
	public int compareTo(ILocator other)
	{
		// Returns 0 against any overall locator; against any other kind it follows LocatorType
		// order.
		return getType().compareTo(other.getType());
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof OverallLocator;
	}

	@Override
	public int hashCode()
	{
		return 1;
	}

	@Override
	public String toString()
	{
		return "Overall";
	}
}
