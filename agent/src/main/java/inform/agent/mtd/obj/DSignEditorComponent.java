/*
 * Reads and writes a non-visual component of type 702 whose content sits between an opening tag
 * 150 and a closing tag 151. Load consumes 150 first, then maps tags 2 to 5 onto the description
 * and three properties until tag 0. Store writes the same frame and tags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSignEditorComponent extends NonVisualComponent {

	public DSignEditorComponent(int id, int options) {
		super(702, id, options);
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
				case 1:
				// Tag 151 closes the block written by store, and tag 1 is accepted but never
				// written here; both are skipped without loading anything.
				case 151:
					break;
				default:
					super.loadTag(in);
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		header[0] = super.type.value;
		header[1] = super.id.value;
		header[6] = options;

		out.putEmpty(150);
		super.description.storeTaggedContentAs(2, out);

		datafield.storeTaggedContentAs(3, out);
		datasource.storeTaggedContentAs(4, out);
		keepSettings.storeTaggedContentAs(5, out);

		out.putEmpty(151);
	}

	protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32770);
	protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
	protected final DPropertyNodeRef keepSettings = new DPropertyNodeRef(this, "keepSettingsID",
			2);
}
