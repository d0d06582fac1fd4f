/*
 * Holds one parameter's id, script name and caption, read and written under tags 1, 2 and 3 of the
 * parameter's own stream. Unknown tags are kept and written after the three known ones, so the
 * known tags always come out in a fixed order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A parameter: its id, its name in scripts and its caption (tags 1, 2, 3).
 */
public class DParameter extends DObject
{
	public DParameter(DProperty object)
	{
		// The owner is the list that holds the parameter. The parameter has no name of its own in
		// text.
		super(object, null, 32);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		while (in.next())
			switch (in.getCurrentTag())
			{
				case 1:
					id.loadTaggedContent(in);
					break;
				case 2:
					scriptName.loadTaggedContent(in);
					break;
				case 3:
					caption.loadTaggedContent(in);
					break;
				default:
					addUnhandled().loadTaggedContent(in);
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Each property goes through DItem.storeTaggedContentAs, which drops the tag when the
		// property writes no content.
		id.storeTaggedContentAs(1, out);
		scriptName.storeTaggedContentAs(2, out);
		caption.storeTaggedContentAs(3, out);
		// super writes the kept unknown items last.
		super.storeTaggedContent(out);
	}

	protected final DPropertyInt id = new DPropertyInt(this, "id", 32768);
	protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
}
