/*
 * Copies one tagged item byte for byte. loadTaggedContent captures the current item's tag and
 * payload, storeTaggedContent writes them back, and storeTextContent shows them as an object
 * literal with a Base64 payload. DItem keeps these objects for tags that no property handled.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Base64BinString;

import java.io.IOException;

/**
 * One tagged item kept as it was read: its tag and its raw payload.
 */
public class RawObject
{
	/**
	 * Takes the current item of the reader.
	 */
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		tag = in.getCurrentTag();
		// The reader must be on an item, that is, after next() returned true.
		data = in.getRaw();
	}

	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// An object that was never loaded writes tag 0 with an empty payload.
		out.putRaw(tag, data);
	}

	/**
	 * Writes {tag: N, data: "Base64"}.
	 */
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		// For example, tag 7 with the payload bytes 1, 2, 3 gives {tag: 7, data: "AQID"}.
		DItem.addTextShiftLn(textOptions, out, level).append("{tag: ").append(tag).append(", data: ");
		DItem.textContentAddString(out, Base64BinString.Encode(data)).append('}');
		DItem.addComma(out, needComma);
		return 1;
	}

	protected int tag;
	protected byte[] data = new byte[0];
}
