/*
 * Adapts DPropertyDateTime to a reader over a nested stream: it moves to the first item and hands
 * that item to the date loader.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * A date that bounds a period. Its owner stores it as an item of a nested stream and hands over a
 * reader of that stream, so loading first moves to the item; an empty stream keeps the date.
 */
public class DPropertyPeriodDate extends DPropertyDateTime
{
	public DPropertyPeriodDate(DProperty object, String name)
	{
		super(object, name, 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Only the first item is read. An empty stream leaves the earlier value in place.
		if (in.next())
			super.loadTaggedContent(in);
	}
}
