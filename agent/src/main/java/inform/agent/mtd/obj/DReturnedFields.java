/*
 * Keeps an ordered list of field properties bound to one datasource, and loads and stores it as a
 * tagged stream with each field under tag 1. The constructor's datasource is passed to every field
 * created, whether by the base class factory, by loading or by assignment.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReturnedFields extends DArray {

	protected final DDatasource datasource;

	public DReturnedFields(DProperty object, String name, DDatasource datasource) {
		super(object, name, 2, owner -> new DPropertyField(owner, null, 32, datasource));
		this.datasource = datasource;
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		while (in.next()) {
			// Only tag 1 creates a field; any other tag matches no case and nothing is loaded for
			// it.
			switch (in.getCurrentTag()) {
				case 1: {
					final DPropertyField createdProperty = new DPropertyField(this, null, 32, datasource);
					super.properties.add(createdProperty);
					createdProperty.loadTaggedContent(in);
					break;
				}
			}
		}
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, getClass())) {
			// Each source field becomes a new field bound to this object's datasource rather than
			// the source's; entries that fail the DPropertyField check are skipped.
			for (DProperty sourceProperty : ((DReturnedFields) source).properties) {
				if (checkAssignType(sourceProperty, DPropertyField.class)) {
					final DPropertyField sourceField = (DPropertyField) sourceProperty;

					final DPropertyField field = new DPropertyField(this, null, 32, datasource);
					field.assign(sourceField);
					properties.add(field);

				}
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for (DProperty p : properties) {
			p.storeTaggedContentAs(1, out);
		}
	}
}
