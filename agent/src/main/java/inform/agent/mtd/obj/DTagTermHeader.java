/*
 * Keeps the payload of a term header in unhandledItems and writes it back under whatever tag the
 * owner passes, whatever tag it was read with.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The header of an expression term. Nothing here tells its layout, so the payload of its item is
 * kept as it was read and written back unchanged under the tag the owner gives; DSL text shows it
 * among the unknown tags. Default, under option 2, while nothing was read.
 */
public class DTagTermHeader extends DObject
{
	public DTagTermHeader(DProperty object, String name)
	{
		super(object, name, 2);
	}

	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && unhandledItems.isEmpty();
	}

	/**
	 * Takes the payload of the reader's current item.
	 */
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Clearing first keeps a single payload, so loading again replaces the payload rather than
		// adding a second one.
		unhandledItems.clear();
		addUnhandled().loadTaggedContent(in);
	}

	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
	{
		// Nothing is written when isStorable is false.
		if (!isStorable())
			return;
		for (RawObject item : unhandledItems)
			out.putRaw(tag, item.data);
	}
}
