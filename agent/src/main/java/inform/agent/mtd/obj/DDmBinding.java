/*
 * A parameter map stored in a wrapped form. When it has no entries it writes nothing at all, not
 * even tag 47.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Fields of the datamodel that a launched script gets: an empty tag 47, then a nested stream that
 * opens with the empty tag 150 and holds the bindings (tag 30 items). Nothing while it is empty.
 */
public class DDmBinding extends DParametersMap
{
	public DDmBinding(DProperty object)
	{
		super(object, "dmBindings");
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		if (properties.isEmpty())
			return;
		// The bindings go to a buffer first so that the whole nested stream can be written as one
		// raw item under tag 202.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter sub = new TaggedWriter(data);
		sub.putEmpty(150);
		super.storeTaggedContent(sub);
		// Flushed before the buffer is handed to putRaw, so every item written to sub is in it.
		sub.flush();
		out.putEmpty(47);
		out.putRaw(202, data);
	}
}
