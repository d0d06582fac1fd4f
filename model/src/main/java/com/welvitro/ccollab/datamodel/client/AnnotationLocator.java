/*
 * A stateless locator: every instance is equal, hashes to 2 and compares only by locator type, so
 * the shared INSTANCE stands for all of them.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The locator of a file's annotation: conversations about what the author wrote for the reviewers
 * on the file. All instances are equal; use {@link #INSTANCE}.
 */
public class AnnotationLocator implements ILocator
{
	private static final long serialVersionUID = 1L;

	public static final AnnotationLocator INSTANCE = new AnnotationLocator();

	/** For GWT-RPC; use {@link #INSTANCE}. */
	private AnnotationLocator()
	{
	}

	@Override
	public LocatorType getType()
	{
		return LocatorType.ANNOTATION;
	}

	@Override
	public int compareTo(ILocator other)
	{
		// Against another annotation locator this gives 0; against other kinds, the order is that
		// of LocatorType.
		return getType().compareTo(other.getType());
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof AnnotationLocator;
	}

	@Override
	public int hashCode()
	{
		return 2;
	}

	@Override
	public String toString()
	{
		return "Annotation";
	}
}
