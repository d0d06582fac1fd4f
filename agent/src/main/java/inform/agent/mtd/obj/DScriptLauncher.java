/*
 * Reads and writes a non-visual component of type 301 as a tagged stream: a script reference, two
 * flags and datamodel bindings. Flags are written as empty tags only when true and are read back
 * by their presence. The script reference travels as an empty tag 40 followed by its value under
 * 151, and unknown tags go to the base class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DScriptLauncher extends NonVisualComponent {

	public DScriptLauncher(int id, int options) {
		super(301, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {

				case 42: {
					delayLoadObslate.value = true;
					break;
				}

				case 47: {
					// Steps past tag 47, then reads the bindings from its sub stream, which must
					// open with tag 150.
					in.skip();
					// Read the bindings from the sub stream
					final TaggedReader reader = in.getSubStreamReader();
					reader.get(150);
					dmBindings.loadTaggedContent(reader);
					break;
				}

				case 48: {
					fillAllDatamodel.value = true;
					break;
				}

				case 40: {
					// Loads scriptId only when the tag right after 40 is 151; otherwise nothing is
					// loaded.
					if (in.next() && in.getCurrentTag() == 151) {
						scriptId.loadTaggedContent(in);
					}
					break;
				}

				default: {
					super.loadTag(in);
				}
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		header[0] = super.type.value;
		header[1] = super.id.value;
		header[6] = options;

		if (!scriptId.isDefault()) {
			out.putEmpty(40);
			scriptId.storeTaggedContentAs(151, out);
		}
		if (delayLoadObslate.value) {
			out.putEmpty(42);
		}

		if (fillAllDatamodel.value) {
			out.putEmpty(48);
		}

		dmBindings.storeTaggedContent(out);
	}

	protected final DPropertyMetadataNode scriptId = new DPropertyMetadataNode(this, "scriptId", 2, 0.0);
	protected final DPropertyBool fillAllDatamodel = new DPropertyBool(this, "fillAllDatamodel",
			4096, false);
	protected final DPropertyBool delayLoadObslate = new DPropertyBool(this, "delayLoadObslate",
			4096, false);
	protected final DDmBinding dmBindings = new DDmBinding(this);
}
