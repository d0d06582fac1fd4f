/*
 * Reads and writes one field binding. Its tag 30 item holds a four-byte field id followed by a
 * nested tagged stream with the datasource uid (tag 1) and the datasource field (tag 2).
 * DParametersMap reads the id before calling loadTaggedContent, while storeTaggedContent writes
 * the whole item, id included. The field property is given the datasource property when it is
 * built.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Binds a field (or parameter) to a field of a datasource of the datamodel. Stored as one item with
 * tag 30: the field id, then the binding's own tags (1 datasource uid, 2 datasource field id).
 */
public class DPropertyDatamodelField extends DObject
{
	public DPropertyDatamodelField(DProperty object)
	{
		super(object, null, 32);
	}

	/**
	 * Reads the rest of the current item, after the field id that the caller has read.
	 */
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// getStreamReader opens what is left of the current item as a nested stream.
		TaggedReader sub = in.getStreamReader();
		while (sub.next())
			switch (sub.getCurrentTag())
			{
				case 1:
					datasource.loadTaggedContent(sub);
					break;
				case 2:
					field.loadTaggedContent(sub);
					break;
				default:
					addUnhandled().loadTaggedContent(sub);
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The id is written low byte first, so 258 gives the bytes 02 01 00 00.
		data.write(new byte[] {(byte) fieldId.value, (byte) (fieldId.value >> 8), (byte) (fieldId.value >> 16), (byte) (fieldId.value >> 24)});
		TaggedWriter sub = new TaggedWriter(data);
		datasource.storeTaggedContentAs(1, sub);
		field.storeTaggedContentAs(2, sub);
		// Unknown tags go after the known ones, inside the nested stream.
		super.storeTaggedContent(sub);
		sub.flush();
		// The item is always written, even with no datasource or field set, because the id is
		// always present.
		out.putRaw(30, data);
	}

	protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32768);
	protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
	protected final DPropertyField field = new DPropertyField(this, "field", 2, datasource);
}
