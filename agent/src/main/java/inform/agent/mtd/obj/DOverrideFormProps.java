/*
 * Holds two integer overrides for form properties, explicitShow and explicitHide. Reading looks
 * for entries with tag 1 and reads tags 2 and 3 from their sub-streams. Writing emits an empty tag
 * 1 and then buffers tags 3 and 2 into one raw entry under tag 202.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DOverrideFormProps extends DObject {
	
	public DOverrideFormProps(DProperty object, String name) {
		super(object, name);
	}

	@Override
	public void loadTaggedContent(TaggedReader reader) throws IOException {
		// Top-level entries with other tags are passed over, and inside the sub-stream, tags other
		// than 2 and 3 have no case.
		while (reader.next()){
			if (reader.getCurrentTag() == 1) {
				TaggedReader subReader = reader.getSubStreamReader();
				int t;
				for (; (t = subReader.getNextTag()) != 0; )
					switch (t) {
						case 2:
							explicitShow.loadTaggedContent(subReader);
							break;
						case 3:
							explicitHide.loadTaggedContent(subReader);
							break;
					}
			}
		}
	}
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		out.putEmpty(1);
		
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter subOut = new TaggedWriter(data);
		explicitHide.storeTaggedContentAs(3,subOut);
		explicitShow.storeTaggedContentAs(2,subOut);
		subOut.flush();
		out.putRaw(202,data);
	}

	/**
	 * Default only when no storable property differs from its default.
	 */
	public boolean isDefault() {
		for (DProperty p: properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		return true;
	}


	protected final DPropertyInt explicitShow = new DPropertyInt(this, "explicitShow", 32770);
	protected final DPropertyInt explicitHide = new DPropertyInt(this, "explicitHide", 32770);
}
