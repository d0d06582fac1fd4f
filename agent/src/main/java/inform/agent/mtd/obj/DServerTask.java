/*
 * Loads and stores the server task's settings from a tagged stream: two enum modes, a metadata
 * node reference, launch parameters, a flag, a caption and two handler strings. Load dispatches by
 * tag until tag 0 and passes unknown tags to the base class. Store fills header slots 0, 1 and 6
 * and writes the properties back under the tags that load reads. Launch parameters are held as a
 * Base64 string in memory and turned back into raw bytes only on output.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Base64BinString;

import java.io.IOException;

/**
 * Non-visual component of type 9.
 *
 * Server task component; it passes component type 9 to the base class.
 */
public class DServerTask extends NonVisualComponent {

	public DServerTask(int id, int options) {
		super(9, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
				case 41: {
					taskMode.loadTaggedContent(in);
					break;
				}
				case 43: {
					closeMode.loadTaggedContent(in);
					break;
				}
				case 40: {
					if (in.next() && in.getCurrentTag() == 151) {
						nodeRef.loadTaggedContent(in);
					}
					break;
				}
				case 42: {
					// The whole sub stream of tag 42 is kept as one Base64 string, so its content
					// is not parsed here.
					launchParams.value = Base64BinString.Encode(in.getSubStreamData());
					break;
				}
				case 45: {
					// Tag 45 carries no data; its presence alone sets the flag, mirroring the
					// empty tag written when the flag is true.
					dontAskParam.value = true;
					break;
				}
				case 44:
					caption.value = in.getString();
					break;
				case 46:
					onComplete.loadTaggedContent(in);
					break;
				case 47:
					onError.loadTaggedContent(in);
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
		header[6] = super.options;

		taskMode.storeTaggedContentAs(41, out);
		closeMode.storeTaggedContentAs(43, out);
		// A default nodeRef writes nothing. Otherwise an empty 40 is written, then the value under
		// 151.
		// Writes the 40 and 151 pair only for a non-default node reference, matching what loading
		// expects.
		if (!nodeRef.isDefault()) {
			out.putEmpty(40);
			nodeRef.storeTaggedContentAs(151, out);
		}

		if (!launchParams.isDefault()) {
			out.putEmpty(42); // Open sub stream

			// Decodes the stored Base64 string back to bytes and writes them raw under tag 202;
			// when launchParams is default, neither tag is written.
			out.putRaw(202, Base64BinString.Decode(launchParams.value));
		}

		if (dontAskParam.value) {
			out.putEmpty(45);
		}

		caption.storeTaggedContentAs(44, out);
		onComplete.storeTaggedContentAs(46, out);
		onError.storeTaggedContentAs(47, out);
	}

	protected final DPropertyEnum taskMode = new DPropertyEnum(this, "taskMode", 32770, -1,
			DServerTask.SERVER_TASK_MODE);
	protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode", 32770, -1,
			DServerTask.SERVER_TASK_CLOSE_MODE);
	protected final DPropertyBool dontAskParam = new DPropertyBool(this, "dontAskParam",
			4098);

	protected final DPropertyMetadataNode nodeRef = new DPropertyMetadataNode(this, "nodeRef",
			2, 0.0);
	protected final DPropertyString launchParams = new DPropertyString(this, "launchParams",
			16386, "");

	protected final DPropertyString caption = new DPropertyString(this, "caption",
			2097152);
	protected final DPropertyString onComplete = new DPropertyString(this, "onComplete",
			524288);
	protected final DPropertyString onError = new DPropertyString(this, "onError", 524288);
}
