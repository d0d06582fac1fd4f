/*
 * Reads and writes a non-visual component of type 701 framed by tag 150 at the start and tag 151
 * at the end. Between them, tags 2 to 7 carry the description and five properties, two of them for
 * a library datasource and data field. Load reads 150 first and loops until tag 0, drops tags 1
 * and 151, and passes other tags to the base class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSignSelectorComponent extends NonVisualComponent {

	public DSignSelectorComponent(int id, int options) {
		super(701, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		in.get(150);
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
				case 2:
					super.description.loadTaggedContent(in);
					break;
				case 3:
					datafield.loadTaggedContent(in);
					break;
				case 4:
					datasource.loadTaggedContent(in);
					break;
				case 5:
					keepSettings.loadTaggedContent(in);
					break;
				case 7:
					libDatasource.loadTaggedContent(in);
					break;
				case 6:
					libDatafield.loadTaggedContent(in);
					break;
				case 1:
				case 151:
					break;
				default:
					super.loadTag(in);
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		header[0] = type.value;
		header[1] = id.value;
		header[6] = options;

		out.putEmpty(150);
		description.storeTaggedContentAs(2, out);

		datafield.storeTaggedContentAs(3, out);
		datasource.storeTaggedContentAs(4, out);
		keepSettings.storeTaggedContentAs(5, out);
		// Tag 7 is written before 6; load matches each tag in a switch, so this order does not
		// affect reading.
		libDatasource.storeTaggedContentAs(7, out);
		libDatafield.storeTaggedContentAs(6, out);

		out.putEmpty(151);
	}

	protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32770);
	protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
	protected final DPropertyNodeRef keepSettings = new DPropertyNodeRef(this, "keepSettingsID",
			2);
	protected final DPropertyInt libDatasource = new DPropertyInt(this, "libDatasourceID", 32770);
	protected final DPropertyInt libDatafield = new DPropertyInt(this, "libDatafieldID", 32770);
}
