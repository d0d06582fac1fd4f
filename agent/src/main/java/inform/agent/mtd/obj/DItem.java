/*
 * Sets the shared contract of metadata items. Each item is a Rhino ScriptableObject that loads and
 * stores itself as tagged binary, renders itself as DSL text, copies from another item and takes
 * values from script objects. Loading puts tags that no subclass handles into unhandledItems, and
 * the base storeTaggedContent writes them back, so a subclass calls super after its own tags to
 * keep a round trip lossless. The storeTaggedContentAs variants first render the content into a
 * buffer so that empty content writes nothing. The static helpers build the text output:
 * indentation, commas, comments and string escaping.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

/**
 * Root of the metadata items: a script object that loads and stores itself in the tagged binary
 * format, writes itself as DSL text and takes its values from script objects.
 *
 * Text options: bit 1 keeps the output on one line; without it each entry starts on a new line,
 * indented four spaces per level.
 */
public abstract class DItem extends ScriptableObject
{
	/**
	 * Script expression that builds this object in DSL text, e.g. "MtdForm.datamodel"; null for
	 * plain object literals.
	 */
	protected String dsl = null;

	/**
	 * Tags met on load that no property took, kept so that they are not lost.
	 */
	protected final ArrayList<RawObject> unhandledItems = new ArrayList<RawObject>();

	// Name tables of the enum and mask properties: they serve the DSL text (comments beside the
	// numbers) and error texts. Where the code tells the values (its constants, comments and texts),
	// the tables follow it; where nothing tells, they give plain names of the values
	// the code reads and writes, which is all its round trips need.

	/** Node types: 11 is the form, the only node with a DSL runtime (DslRuntime). */
	public static final int[] NODE_TYPE_VALUES = {11};
	/**
	 * Indexed in step with NODE_TYPE_VALUES.
	 */
	public static final String[] NODE_TYPE_TITLES = {"Форма"};
	public static final String[] NODE_TYPE_TITLES_GENITIVE = {"формы"};

	/** Access bits of the allowed and denied masks of an ACL entry (plain names). */
	public static final int[] AB_VALUES = {1, 2, 4, 8, 16};
	/**
	 * AB_NAMES[i] names the bit AB_VALUES[i], so a mask of 5 reads as read and insert (1 | 4).
	 */
	public static final String[] AB_NAMES = {"read", "write", "insert", "delete", "execute"};

	/** Datamodel node types as DDatamodel creates them: 1 the model, 2 (6, 7) datasources, 4, 5. */
	public static final String[] DATAMODEL_NODE_TYPE_NAMES = {"", "datamodel", "datasource", "", "directory", "buildup"};
	/** Plain names: only the default value is known. */
	public static final String[] PARAM_APPLYING_TO_DATASOURCE_NAMES = {"default"};
	/** DPropertyPeriodicBind: 1 a datasource field, 2 a date, 3 a field of the record. */
	public static final String[] PERIODIC_BIND_TYPE_NAMES = {"none", "reference", "date", "field"};
	/** Plain names: nothing tells them. */
	public static final String[] DATAMODEL_NULL_SORT_KIND_NAMES = {"default", "nullsFirst", "nullsLast"};
	/** DDatasource: "Type of relation: Left, Inner, Outer". */
	public static final String[] DATAMODEL_RELATION_TYPE_NAMES = {"left", "inner", "outer"};
	/** DDatasource: 1 the vertical/horizontal partition, 2 without row event scripts. */
	public static final String[] DATAMODEL_TABLE_SUB_TYPE_NAMES = {"table", "partition", "noRowEvents"};
	/** Plain names: nothing tells them. */
	public static final String[] SORT_DIRECTION_NAMES = {"asc", "desc"};
	/** Plain names: only the default value is known. */
	public static final String[] SORT_MODIFICATOR = {"default"};

	/** Plain names: nothing tells them. */
	public static final String[] SHEET_FORMAT_DECIMAL_POINTS = {"point", "comma"};
	/** Plain names: nothing tells them. */
	public static final String[] SHEET_FORMAT_INTERVAL_STORE_FORMATS = {"days", "months", "years"};
	/** DFormat's StrCaseNominative, StrCaseGenitive, StrCasePrepositional. */
	public static final String[] SHEET_FORMAT_STRING_CASE = {"nominative", "genitive", "prepositional"};
	/** DFormat's SpellFormatDefault … SpellFormatNumberShort. */
	public static final String[] SHEET_FORMAT_SPELL_FORMATS = {"default", "textNumberFull", "textNumberShort", "numberFull", "numberShort"};

	/**
	 * Rhino reports the simple Java class name as the script class name, so each subclass shows
	 * its own name without overriding this.
	 */
	@Override
	public String getClassName()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Overrides ScriptableObject's isEmpty and redeclares it abstract, so every item must decide
	 * for itself whether it holds anything.
	 */
	@Override
	public abstract boolean isEmpty();

	/**
	 * Appends the item's DSL text at the given indent level and returns a count. The shown
	 * implementations return 1 for the one entry they write. needComma asks for a trailing comma.
	 */
	public abstract int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma);

	protected abstract void doAssign(DItem source);

	/**
	 * Only forwards to doAssign, which each subclass implements, usually after checkAssignType.
	 */
	public void assign(DItem source)
	{
		doAssign(source);
	}

	/**
	 * True when source is of type cls; a null source gives false, another type is an error.
	 */
	protected boolean checkAssignType(DItem source, Class<?> cls)
	{
		// Callers that test the result turn a null source into a no-op, so doAssign(null) leaves
		// the value as it was.
		if (source == null)
			return false;
		// isInstance also accepts subclasses of cls. DPropertyRaw passes getClass(), so a raw
		// property only takes a source of its own class or below.
		if (!cls.isInstance(source))
			throw new IllegalArgumentException("Cannot assign " + source.getClass().getSimpleName()
					+ " to " + cls.getSimpleName());
		return true;
	}

	/**
	 * Takes a value given by a script. Objects take a script object; scalar properties override.
	 */
	public void loadScriptValue(Object value)
	{
		// Anything but a script object, such as a number or a string, is refused here. Scalar
		// property classes override this method to take such values.
		if (!(value instanceof ScriptableObject))
			throw new IllegalArgumentException("An object is expected for " + getClass().getSimpleName()
					+ ", got " + ValueCaster.toString(value));
		loadScriptContent((ScriptableObject) value);
	}

	public void loadScriptContent(ScriptableObject obj)
	{
		// Reached when a class takes script values but does not take objects, so the default is to
		// refuse.
		throw new IllegalArgumentException(getClass().getSimpleName() + " takes a plain value, not an object");
	}

	/**
	 * Builds one array item from a script value; arrays whose items have a type override this.
	 */
	public DProperty loadScriptArrayItem(Object value)
	{
		throw new IllegalStateException("Items of " + getClass().getSimpleName() + " cannot be built from a script");
	}

	/**
	 * Keeps every item of the stream as unhandled; objects that know their tags override this.
	 */
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Each item is copied as its tag plus its raw payload, in stream order.
		while (in.next())
			addUnhandled().loadTaggedContent(in);
	}

	/**
	 * Writes the unhandled items back; objects that own properties override this.
	 */
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		for (RawObject item : unhandledItems)
			item.storeTaggedContent(out);
	}

	/**
	 * Writes the content as the payload of one item with the given tag, nothing when it is empty.
	 */
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
	{
		// Rendering into a buffer first is what lets empty content be dropped. A non-empty buffer
		// is written as one raw payload.
		ByteArrayOutputStream data = storeToBuffer();
		if (data.size() != 0)
			out.putRaw(tag, data);
	}

	/**
	 * Writes an empty item with the given tag followed by the content as a nested stream (tag 202),
	 * nothing when the content is empty. Read back with getSubStreamReader().
	 */
	public void storeTaggedContentAsNonEmptyStream(int tag, TaggedWriter out) throws IOException
	{
		ByteArrayOutputStream data = storeToBuffer();
		if (data.size() == 0)
			return;
		// The empty marker item comes first so that the reader meets the tag, and the 202 item
		// then carries the nested stream.
		out.putEmpty(tag);
		out.putRaw(202, data);
	}

	private ByteArrayOutputStream storeToBuffer() throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter sub = new TaggedWriter(data);
		storeTaggedContent(sub);
		// The writer is flushed before the buffer is returned, so that everything written has
		// reached data before its size is read.
		sub.flush();
		return data;
	}

	/**
	 * Returns the new entry already added to the list, for the caller to fill from the reader.
	 */
	protected RawObject addUnhandled()
	{
		RawObject item = new RawObject();
		unhandledItems.add(item);
		return item;
	}

	// Text output helpers

	protected static StringBuilder addTextShiftLn(int textOptions, StringBuilder out, int level)
	{
		// With bit 1 set there is no line break and no indent. Otherwise level 2, for example,
		// gives a newline and eight spaces.
		if ((textOptions & 1) != 0)
			return out;
		out.append('\n');
		for (int i = 0; i < level; i++)
			out.append("    ");
		return out;
	}

	protected static StringBuilder addComma(StringBuilder out, boolean needComma)
	{
		if (needComma)
			out.append(',');
		return out;
	}

	protected static StringBuilder addComment(StringBuilder out, String comment)
	{
		// The comment text is written between the markers without escaping. A null comment writes
		// nothing.
		if (comment != null)
			out.append("/*").append(comment).append("*/");
		return out;
	}

	private static StringBuilder textContentAddName(int textOptions, StringBuilder out, int level, String name)
	{
		addTextShiftLn(textOptions, out, level);
		// A null name writes the value alone, with no name and colon before it.
		if (name != null)
			out.append(name).append(": ");
		return out;
	}

	protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, String value)
	{
		return textContentAddString(textContentAddName(textOptions, out, level, name), value);
	}

	protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, int value)
	{
		return textContentAddName(textOptions, out, level, name).append(value);
	}

	protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, double value)
	{
		// Doubles go through ValueCaster for their text rather than through StringBuilder's own
		// number form.
		return textContentAddName(textOptions, out, level, name).append(ValueCaster.toString(value));
	}

	protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, boolean value)
	{
		return textContentAddName(textOptions, out, level, name).append(value);
	}

	protected static StringBuilder textContentAddHexProp(int textOptions, StringBuilder out, int level, String name, int value)
	{
		// For example, 255 is written as 0xFF. Negative values show their 32-bit two's complement,
		// so -1 is written as 0xFFFFFFFF.
		return textContentAddName(textOptions, out, level, name).append("0x").append(Integer.toHexString(value).toUpperCase());
	}

	/**
	 * Appends value as a double-quoted script string literal; null gives null.
	 */
	protected static StringBuilder textContentAddString(StringBuilder out, String value)
	{
		if (value == null)
			return out.append("null");
		out.append('"');
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			// Quotes, backslashes and the named control characters get their short escapes. For
			// example, the text A, line break, B is written as a quoted string with backslash-n in
			// place of the break.
			switch (ch)
			{
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					// Other characters below 32 become a backslash, u and four hex digits, for
					// example 0001 for char 1. Characters from 32 up, non-ASCII ones included, are
					// written as they are.
					if (ch < 32)
						out.append(String.format("\\u%04x", (int) ch));
					else
						out.append(ch);
			}
		}
		return out.append('"');
	}
}
