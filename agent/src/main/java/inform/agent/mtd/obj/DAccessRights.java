/*
 * Holds a list of access-control entries, each a user value of type double with allowed and denied
 * integers. It converts the list to and from a packed little-endian byte block, script values and
 * other instances. loadTaggedContent and storeTaggedContentAs use the same layout, and storing is
 * skipped while isDefault holds.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAccessRights extends DObject {
	public DAccessRights(DProperty parent, String name) {
		super(parent, name, 18);
	}

	@Override
	public boolean isDefault() {
		// An object counts as default only when the option check passes and it holds no entries;
		// such an object writes nothing when stored.
		return checkPropOptions(2) && properties.isEmpty();
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		byte[] content = in.getRaw();
		// each entry is 16 bytes: user (double), allowed (int), denied (int)
		int count = content.length/16*16;
		// The loop's own step of 4 completes each 16-byte stride after the 8 and 4 added inside
		// the body.
		for (int index = 0; index < count; index += 4) {
			DPropertyACLEntry entry = new DPropertyACLEntry(this);
			entry.user.value = LittleEndian.getDouble(content, index);  index += 8;
			entry.allowed.value = LittleEndian.getInt(content, index);  index += 4;
			entry.denied.value = LittleEndian.getInt(content, index);
			properties.add(entry);
		}
	}

	@Override
	public void loadScriptValue(Object obj) {
		if (obj instanceof DAccessRights)
			assign((DAccessRights)obj);
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, this.getClass()))
			for (DProperty sourceProperty : ((DAccessRights)source).properties)
				if (checkAssignType(sourceProperty, DPropertyACLEntry.class)) {
					DPropertyACLEntry sourceEntry = (DPropertyACLEntry)sourceProperty;
					DPropertyACLEntry entry = new DPropertyACLEntry(this);
					entry.assign(sourceEntry);
					properties.add(entry);
				}
	}

	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
		if (isStorable() && !isDefault()) {
			byte[] content = new byte[16 * properties.size()];
			int offset = 0;
			for (DProperty p : properties) {
				if (p instanceof DPropertyACLEntry) {
					DPropertyACLEntry entry = (DPropertyACLEntry)p;
					LittleEndian.setDouble(entry.user.value, content, offset);  offset += 8;
					LittleEndian.setInteger(entry.allowed.value, content, offset);  offset += 4;
					LittleEndian.setInteger(entry.denied.value, content, offset);   offset += 4;
				}
			}
			out.putRaw(tag, content);
		}
	}
}
