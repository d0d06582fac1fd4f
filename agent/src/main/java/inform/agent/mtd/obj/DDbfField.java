/*
 * A DBF field description read and written under tags 1 to 4. Tags it does not know are not
 * dropped while loading; they go to addUnhandled. When storing, the four known tags come first and
 * the base class's storing runs after them.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A field of a DBF file: name, type letter (C, N, D, L, …), length and decimals (tags 1 to 4).
 */
public class DDbfField extends DObject
{
	public DDbfField(DProperty object)
	{
		super(object, null, 32);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Reads until the reader has no more items. Each known tag's value is read by its own
		// property.
		while (in.next())
			switch (in.getCurrentTag())
			{
				case 1: fieldName.loadTaggedContent(in); break;
				case 2: fieldType.loadTaggedContent(in); break;
				case 3: length.loadTaggedContent(in); break;
				case 4: decimals.loadTaggedContent(in); break;
				default: addUnhandled().loadTaggedContent(in);
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		fieldName.storeTaggedContentAs(1, out);
		fieldType.storeTaggedContentAs(2, out);
		length.storeTaggedContentAs(3, out);
		decimals.storeTaggedContentAs(4, out);
		// Runs after tags 1 to 4, so whatever the base writes follows the known fields.
		super.storeTaggedContent(out);
	}

	/**
	 * The property names "name" and "type" differ from the Java field names fieldName and
	 * fieldType.
	 */
	protected final DPropertyString fieldName = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString fieldType = new DPropertyString(this, "type", 2097154);
	protected final DPropertyInt length = new DPropertyInt(this, "length", 32770);
	protected final DPropertyInt decimals = new DPropertyInt(this, "decimals", 32770);
}
