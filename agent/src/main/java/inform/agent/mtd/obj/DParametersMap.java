/*
 * Holds parameter bindings as DPropertyDatamodelField items, one per tag 30 item. Loading reads
 * the field id from the front of the item itself and then lets the binding read the rest. Storing
 * lets each binding write its whole tag 30 item.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Values of the parameters of a search (or procedure): each parameter bound to a datasource field
 * of the datamodel, stored as tag 30 items.
 */
public class DParametersMap extends DArray
{
	public DParametersMap(DProperty object)
	{
		this(object, "parameters");
	}

	protected DParametersMap(DProperty object, String name)
	{
		super(object, name, 2, DPropertyDatamodelField::new);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		while (in.next())
			if (in.getCurrentTag() == 30)
			{
				DPropertyDatamodelField field = new DPropertyDatamodelField(this);
				// The field id must be read before loadTaggedContent, which opens the rest of the
				// item as a nested stream.
				field.fieldId.value = in.getInt();
				field.loadTaggedContent(in);
				properties.add(field);
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Calls storeTaggedContent rather than storeTaggedContentAs, because each binding writes
		// its own tag 30 item.
		for (DProperty p : properties)
			p.storeTaggedContent(out);
	}
}
