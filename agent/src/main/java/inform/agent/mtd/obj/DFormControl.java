/*
 * Keeps a form control's type, id and geometry as int properties and passes every tag of its own
 * stream through unchanged. The form calls storeTaggedContent(header, out), which fills the header
 * array the form writes and then stores the kept tags. Loading reads only the control's own
 * stream, so the header values arrive through the constructor and never through loadTaggedContent.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A control placed on the form. The form stores its header (slot 0 the type code, 1 the id, 2 to 5
 * left, top, right, bottom, 6 the options) and its script name; the control stores its own tags,
 * and keeps the tags it does not know.
 */
public class DFormControl extends DControl
{
	public DFormControl(int type, int id, int left, int top, int right, int bottom, int options)
	{
		// The control has no owner and no name. The property fields already exist at this point
		// because Java runs field initializers after super returns and before the rest of the
		// constructor body.
		super(null, null, 32);
		this.type.value = type;
		this.id.value = id;
		this.left.value = left;
		this.top.value = top;
		this.right.value = right;
		this.bottom.value = bottom;
		this.options = options;
	}

	/**
	 * header must hold at least seven slots, or this throws ArrayIndexOutOfBoundsException.
	 */
	protected void getHeader(int[] header)
	{
		header[0] = type.value;
		header[1] = id.value;
		header[2] = left.value;
		header[3] = top.value;
		header[4] = right.value;
		header[5] = bottom.value;
		header[6] = options;
	}

	/**
	 * Takes a tag that the control does not know: it is kept and stored again.
	 */
	protected void loadTag(TaggedReader in) throws IOException
	{
		addUnhandled().loadTaggedContent(in);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Every item goes through loadTag, so a subclass that knows some tags only overrides
		// loadTag and leaves this loop alone.
		while (in.next())
			loadTag(in);
	}

	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		// The header is filled before the tags are written. For example, a control built with (t,
		// i, 10, 20, 110, 40, 0) fills header {t, i, 10, 20, 110, 40, 0}.
		getHeader(header);
		super.storeTaggedContent(out);
	}

	protected final DPropertyInt type = new DPropertyInt(this, "componentType", 0);
	protected final DPropertyInt id = new DPropertyInt(this, "id", 0);
	protected final DPropertyInt left = new DPropertyInt(this, "left", 0);
	protected final DPropertyInt top = new DPropertyInt(this, "top", 0);
	protected final DPropertyInt right = new DPropertyInt(this, "right", 0);
	protected final DPropertyInt bottom = new DPropertyInt(this, "bottom", 0);
	protected int options;
}
