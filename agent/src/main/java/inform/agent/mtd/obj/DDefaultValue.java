/*
 * A default-value string that remembers which tag it was loaded from, so storing writes it back
 * under that same tag. A value that was never loaded from a stream keeps 0x0022.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The default value of a datasource field, as text. It is read from whichever tag of the field's
 * line no other property takes, and written back under that tag (0x0022 for a value set by a
 * script).
 */
public class DDefaultValue extends DPropertyString
{
	public DDefaultValue(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// The tag is taken from the reader's current item before the value is read.
		tag = in.getCurrentTag();
		super.loadTaggedContent(in);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Whatever tag the last load saw is the tag written here.
		storeTaggedContentAs(tag, out);
	}

	protected int tag = 0x0022; // DATASOURCE_FIELDS_VALUE_exp
}
