/*
 * Keeps a run of tagged items as one byte array. Loading re-encodes each item it reads into a new
 * stream, and storing walks that stream and writes each item to the target. Scripts and DSL text
 * exchange the bytes as a Base64 string, and assign takes them from another raw property.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.common.Base64BinString;

import java.io.IOException;

/**
 * Tagged content kept as it was read (e.g. a compiled expression): the items of a stream, written
 * back unchanged. Its text is the Base64 form of the stream.
 */
public class DPropertyRaw extends DProperty
{
	public DPropertyRaw(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	@Override
	public boolean isDefault()
	{
		// Counts as default only when option 2 is set and nothing was read or assigned.
		return checkPropOptions(2) && value.length == 0;
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		// Every item is kept in order with its tag, whatever the tag is.
		while (in.next())
			out.putRaw(in.getCurrentTag(), in.getRaw());
		out.flush();
		// Replaces any earlier value, so loading twice keeps only the second stream.
		value = data.toByteArray();
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// value is parsed back into items here, so it must hold a tagged stream such as
		// loadTaggedContent builds.
		TaggedReader in = new TaggedReader(value);
		while (in.next())
			out.putRaw(in.getCurrentTag(), in.getRaw());
	}

	@Override
	public void loadScriptValue(Object obj)
	{
		// The object is turned into text first and then decoded, and the result replaces the whole
		// value.
		value = Base64BinString.Decode(ValueCaster.toString(obj));
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (checkAssignType(source, getClass()))
			value = ((DPropertyRaw) source).value;
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		// Always one entry, even for an empty value.
		addComma(textContentAddProp(textOptions, out, level, name, Base64BinString.Encode(value)), needComma);
		return 1;
	}

	protected byte[] value = new byte[0];
}
