/*
 * Describes a form component that has no place on the form. It keeps type, id, options, script
 * name and description, and by default passes all its own tags through unchanged. Loading sends
 * each item to loadTag, which subclasses override for the tags they know. Storing fills the header
 * slots the form writes and then writes the component's tags through DComponent. The static tables
 * name the values of enum properties that subclasses show in DSL text.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A component of a form that has no place on it (menu, launcher, reader, …). The form stores its
 * header (slot 0 the type code, 1 the id, 6 the options) and its script name; the component stores
 * its own tags, and keeps the tags it does not know. In DSL text it is an object that names its
 * type code (componentType; some components have a "type" of their own) and id, from which the
 * form builds it again.
 */
public class NonVisualComponent extends DComponent
{
	public NonVisualComponent(int type, int id, int options)
	{
		// The header values go into property fields that the field initializers have already
		// created by this point.
		super(null, null, 32);
		this.type.value = type;
		this.id.value = id;
		this.options = options;
	}

	public String getDescription()
	{
		// Falls back to the class name when the description is void, so an unnamed component shows
		// as its class, for example NonVisualComponent.
		return Strings.isVoid(description.value) ? getClass().getSimpleName() : description.value;
	}

	/**
	 * Fills the header slots that every component has.
	 */
	protected void getHeader(int[] header)
	{
		// Slots 2 to 5 are left as the caller set them, because a non-visual component has no
		// position.
		header[0] = type.value;
		header[1] = id.value;
		header[6] = options;
	}

	/**
	 * Takes a tag that the component does not know: it is kept and stored again.
	 */
	protected void loadTag(TaggedReader in) throws IOException
	{
		addUnhandled().loadTaggedContent(in);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Unlike DItem's loop, every item passes through loadTag, so an override can decide tag by
		// tag.
		while (in.next())
			loadTag(in);
	}

	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		// header is filled before the content is written. It needs at least seven slots.
		getHeader(header);
		super.storeTaggedContent(out);
	}

	/** Data types of a component's result, by their type ids (DataType). */
	protected static final int[] FORM_CONTROL_DATA_TYPES_NUM = {1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 13};
	/**
	 * FORM_CONTROL_DATA_TYPES[i] names the type id FORM_CONTROL_DATA_TYPES_NUM[i]: for example, 10
	 * is id and 13 is guid, while ids 9 and 11 have no entry.
	 */
	protected static final String[] FORM_CONTROL_DATA_TYPES = {"integer", "double", "string", "dateTime", "money",
			"numeric", "boolean", "blob", "id", "text", "guid"};
	/** Plain names, as in the two tables below. */
	protected static final String[] DBF_READER_CODE_PAGES = {"cp866", "cp1251"};
	/**
	 * Each of these tables is indexed by the stored value, with 0 for the first name.
	 */
	protected static final String[] SERVER_TASK_MODE = {"wait", "background"};
	protected static final String[] SERVER_TASK_CLOSE_MODE = {"keep", "close"};

	protected final DPropertyInt type = new DPropertyInt(this, "componentType", 0);
	protected final DPropertyInt id = new DPropertyInt(this, "id", 0);
	protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString description = new DPropertyString(this, "description", 2097154);
	/**
	 * A plain int rather than a property, so it reaches storage only through header slot 6.
	 */
	protected int options;
}
