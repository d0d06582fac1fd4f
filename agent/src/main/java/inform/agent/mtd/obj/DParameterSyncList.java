/*
 * Stores a list of parameter-to-field bindings wrapped as an empty marker tag plus a nested 202
 * stream, and reuses DParametersMap for the bindings themselves. Loading is inherited and reads
 * tag 30 items directly, so the owner must unwrap the nested stream before calling it.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Parameters of a launched node kept in step with fields of this form. Stored as an empty tag 2
 * followed by the bindings (tag 30 items) as a nested stream, which the owner reads back with
 * getSubStreamReader and hands to loadTaggedContent.
 */
public class DParameterSyncList extends DParametersMap
{
	public DParameterSyncList(DProperty object, String name)
	{
		// Tag 2 is the default marker. Subclasses pass another tag through the protected
		// constructor.
		this(object, name, 2);
	}

	protected DParameterSyncList(DProperty object, String name, int kindTag)
	{
		super(object, name);
		this.kindTag = kindTag;
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter sub = new TaggedWriter(data);
		super.storeTaggedContent(sub);
		sub.flush();
		// Unlike storeTaggedContentAsNonEmptyStream, this writes the marker and the 202 item even
		// when there are no bindings, in which case the payload is empty.
		out.putEmpty(kindTag);
		out.putRaw(202, data);
	}

	protected final int kindTag;
}
