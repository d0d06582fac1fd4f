/*
 * Holds a list of DParameter entries, each loaded from and stored to its own nested stream under
 * tag 1. find looks a parameter up by id with a linear scan. The Kind chosen at construction sets
 * the option value handed to DArray, and the Kind is kept in the kind field.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The parameters of a datamodel (or of a stored procedure), each stored as a stream under tag 1.
 * The form's parameters are left out of the datamodel's text: the form writes them in a region of
 * their own.
 */
public class DParameters extends DArray
{
	public enum Kind
	{
		/** The parameters of the form (the client's). */
		Client,
		/** The parameters of a stored procedure. */
		StoredProcedure
	}

	public DParameters(DDatamodel datamodel, Kind kind)
	{
		this(datamodel, "parameters", kind);
	}

	protected DParameters(DProperty object, String name, Kind kind)
	{
		// Client lists get options 6 and stored-procedure lists get 2. DParameter::new is the
		// factory the array uses for new items.
		super(object, name, kind == Kind.Client ? 6 : 2, DParameter::new);
		this.kind = kind;
	}

	public DParameter find(int id)
	{
		// Returns the first match, so with duplicate ids the later ones are never returned.
		// Returns null when nothing matches.
		for (DProperty p : properties)
			if (p instanceof DParameter && ((DParameter) p).id.value == id)
				return (DParameter) p;
		return null;
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Items with any tag other than 1 are skipped. They are not kept as unhandled, so they are
		// not written again.
		while (in.next())
			if (in.getCurrentTag() == 1)
			{
				DParameter parameter = new DParameter(this);
				parameter.loadTaggedContent(in.getStreamReader());
				properties.add(parameter);
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		for (DProperty p : properties)
			p.storeTaggedContentAs(1, out);
	}

	protected final Kind kind;
}
