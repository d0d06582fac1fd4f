/*
 * Keeps an array of integer values, built from a script array or copied from another filter, and
 * writes it as text with option bit 0x10 added.
 */
package inform.agent.mtd.obj;

public class DNodeTypeFilter extends DArray {

	public DNodeTypeFilter(DProperty object, String name) {
		super(object, name,258);
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		// Each script element becomes a new unnamed integer property owned by this array.
		DPropertyInt item = new DPropertyInt(this,null,32800);
		item.loadScriptValue(obj);
		return item;
	}
	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source,getClass())) {
			DNodeTypeFilter sourceObj = (DNodeTypeFilter)source;
			// Copies only the DPropertyInt elements of a same-class source, as fresh items
			// appended after any items already present.
			for (DProperty p: sourceObj.properties) {
				if (checkAssignType(p, DPropertyInt.class)) {
					DPropertyInt pi = (DPropertyInt)p;
					DPropertyInt i = new DPropertyInt(this,null, 32800);
					i.assign(pi);
					properties.add(i);
				}
			}
		}
	}
	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
		return super.storeTextContent(textOptions | 0x10, out, level, needComma);
	}
}
