/*
 * Serves as the base for properties that group other properties, or that hold an array of them
 * when isArray is true. storeTextContent renders the group as script-like text in one of three
 * forms: a reference by name, a const declaration, or a bracketed list of its properties and any
 * unknown tags. loadScriptContent fills the object from a script object and records which named
 * properties the script set. assign later copies only those, so a script load must come before an
 * assign for anything to be copied.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class DObject extends DProperty {
	public DObject(DProperty object, String name) {
		this(object,name,0);
	}
	public DObject(DProperty object, String name, int propOptions) {
		super(object, name, propOptions);
	}

	/**
	 * Non-array objects are never empty; an array is empty when it has no elements.
	 */
	public boolean isEmpty() {
		return isArray() && properties.isEmpty();
	}
	/**
	 * Always false here, so storeTextContent writes a base object even when nothing changed;
	 * subclasses such as DFormat override it.
	 */
	public boolean isDefault() {
		return false;
	}
	
	// Text format:
	public StringBuilder storeTextName(StringBuilder out) {
		throw new IllegalStateException();
	}
	public boolean isTextNameStorable() {
		return false;
	}
	public int storeTextContent(int textOptions,StringBuilder out,int level, boolean needComma) {
		boolean textNameStorable = isTextNameStorable();
		if (isDefault() && ((textOptions & 4) == 0 || !textNameStorable))
			return 0;

		int props = 0;
		StringBuilder item = null;
		int itemLevel = level + 1;
		// For a name-storable object with option bit 4 clear, only a reference by name is written.
		// item stays null on this path, which returns before item is used.
		if (textNameStorable && (textOptions & 4) == 0)
			props = 1;
		else {
			item = new StringBuilder();
			props = unhandledItems.size();
			// props counts the unknown tags plus the properties written; when there are no unknown
			// tags, bit 1 is passed to the property writer.
			props += storeTextContentProperties(textOptions & 0x10 | (props == 0 ? 1 : 0), item, itemLevel);
		}

		// Once more than one entry is written, bit 1 is cleared and line breaks go around the
		// brackets. Example: a non-array object with dsl set and two properties is written as dsl,
		// then ({ on a new line, the entries, a new line and }).
		if (props > 1)
			textOptions = textOptions & ~1;
		
		if (!textNameStorable) {
			if (!Strings.isVoid(name)) {
				addTextShiftLn(textOptions,out,level);
				out.append(name).append(": ");
			}
		} else {
			addTextShiftLn(textOptions | 8,out,level);
			if ((textOptions & 4) == 0) {
				if (!Strings.isVoid(name))
					out.append(name).append(": ");
				addComma(storeTextName(out),needComma);
				return 1;
			}
			// With bit 4 set, a name-storable object is written as const name = {...}; and the
			// method returns 0 entries.
			storeTextName(out.append("const ")).append(" = ");
		}
		
		if (!unhandledItems.isEmpty()) {
			if ((textOptions & 2) != 0 || (props - unhandledItems.size() > 0))
				item.append(',');
			addTextShiftLn(textOptions,item,itemLevel).append("unknownTags:");
			addTextShiftLn(textOptions,item,itemLevel).append('[');
			int lastIndex = unhandledItems.size() - 1;
			for (int index = 0; index <= lastIndex; index++) {
				RawObject child = unhandledItems.get(index);
				child.storeTextContent(textOptions,item,level + 2,index != lastIndex);
			}
			addTextShiftLn(textOptions,item,itemLevel).append("]");
		}

		if (isArray()) {
			if (props > 1)
				addTextShiftLn(textOptions,out,level);
			out.append('[');
		} else if (!Strings.isVoid(dsl)) {
			if (!textNameStorable && props > 1)
				addTextShiftLn(textOptions,out,level);
			out.append(dsl);
			if (props > 1)
				addTextShiftLn(textOptions | 8,out,level);
			out.append("({");
		} else {
			if (props > 1)
				addTextShiftLn(textOptions,out,level);
			out.append('{');
		}
		if (props > 1 && item.charAt(0) != '\n')
			out.append('\n');
		out.append(item);
		if (props > 1)
			addTextShiftLn(textOptions | 8,out,level);
		if (isArray())
			out.append(']');
		else {
			out.append('}');
			if (!Strings.isVoid(dsl))
				out.append(')');
		}

		if (textNameStorable) {
			out.append(';');
			return 0;
		}
		addComma(out,needComma);
		
		return props;
	}
	/**
	 * Copies from a same-class source only the properties named in its scriptModifiedProperties,
	 * looking each one up by name in both objects; arrays are rejected with an exception.
	 */
	protected void doAssign(DItem obj) {
		if (checkAssignType(obj,getClass())) {
			DObject source = (DObject)obj;
			if (isArray())
				throw new IllegalStateException("To do assign array item property for " + getClass().getName());
			else if (source.scriptModifiedProperties != null && !source.scriptModifiedProperties.isEmpty())
				for (String n : source.scriptModifiedProperties) {
					DProperty p = propertyByName.get(n);
					DProperty s = source.propertyByName.get(n);
					p.assign(s);
				}
		}
	}
	@Override
	public void assign(DItem obj) {
		doAssign(obj);
		// The recorded names are shared, not copied, so both objects then hold the same list.
		scriptModifiedProperties = ((DObject) obj).scriptModifiedProperties;
	}
	@Override
	public void loadScriptContent(ScriptableObject obj) {
		if (obj instanceof DObject)
			assign((DObject)obj);
		else if (isArray()) {
			// A NativeArray replaces all elements; any other script value leaves an array
			// unchanged.
			if (obj instanceof NativeArray) {
				NativeArray array = (NativeArray)obj;
				properties.clear();
				long count = array.getLength();
				for (long index = 0; index < count; index++) {
					DProperty p = loadScriptArrayItem(array.get(index));
					properties.add(p);
				}
			}
		} else {
			// Only named properties present on the script object are loaded and recorded; the
			// others keep their values. Example: a script object holding just caption yields the
			// list [caption].
			scriptModifiedProperties = new ArrayList<String>();
			for (DProperty p: properties) {
				if (!Strings.isVoid(p.name))
					if (obj.has(p.name,null)) {
						p.loadScriptValue(obj.get(p.name,null));
						scriptModifiedProperties.add(p.name);
					}
			}
		}
	}

	/**
	 * Null until a non-array script load; doAssign copies nothing while it is null or empty.
	 */
	ArrayList<String> scriptModifiedProperties = null;
}
