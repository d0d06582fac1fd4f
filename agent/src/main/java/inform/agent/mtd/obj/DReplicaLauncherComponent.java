/*
 * Reads and writes a non-visual component of type 405 as a tagged stream. Load dispatches tags 1
 * to 7 to the description and six own properties until the reader returns tag 0, and hands any
 * other tag to the base class. Store fills the header and writes the same properties back under
 * the same tags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReplicaLauncherComponent extends NonVisualComponent {

	public DReplicaLauncherComponent(int id, int options) {
		super(405, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
				case 1:
					super.description.loadTaggedContent(in);
					break;
				case 2:
					source.loadTaggedContent(in);
					break;
				case 3:
					chanel.loadTaggedContent(in);
					break;
				case 4:
					fileName.loadTaggedContent(in);
					break;
				case 5:
					closeMode.loadTaggedContent(in);
					break;
				case 6:
					pexImportType.loadTaggedContent(in);
					break;
				case 7:
					maxRange.loadTaggedContent(in);
					break;
				default:
					super.loadTag(in);
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		// Header slots 0, 1 and 6 take the component type, id and options; other slots keep
		// whatever the caller put there.
		header[0] = super.type.value;
		header[1] = id.value;
		header[6] = options;

		super.description.storeTaggedContentAs(1, out);
		source.storeTaggedContentAs(2, out);
		chanel.storeTaggedContentAs(3, out);
		fileName.storeTaggedContentAs(4, out);
		closeMode.storeTaggedContentAs(5, out);
		pexImportType.storeTaggedContentAs(6, out);
		maxRange.storeTaggedContentAs(7, out);
	}

	/**
	 * Declared before closeMode and pexImportType because instance fields initialize in textual
	 * order; declared after them, the enum properties would receive null arrays.
	 */
	private final String[] closeModeTypes = // order is very important
			{
					"default", "close", "leaveOpened" };
	private final String[] pexImportTypes = // order is very important
			{
					"none", "refresh", "replace" };

	protected final DPropertyNodeRef source = new DPropertyNodeRef(this, "sourceID", 2);
	protected final DPropertyNodeRef chanel = new DPropertyNodeRef(this, "chanelID", 2);
	protected final DPropertyString fileName = new DPropertyString(this, "fileName",
			2097154);
	protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode",
			32770, closeModeTypes);
	protected final DPropertyEnum pexImportType = new DPropertyEnum(this, "pexImportType",
			32770, pexImportTypes);
	protected final DPropertyDouble maxRange = new DPropertyDouble(this, "maxRange", 2);
}
