/*
 * Represents one popup menu entry, possibly with nested sub-items, and its tagged form. A record
 * opens with an empty tag 1, may carry tag 45 followed by a raw 202 blob of nested item records,
 * then holds the entry's properties and closes with tag 10. loadTaggedContent reads tags until
 * that 10 and sends tag 45 to loadItems. loadItems builds child items through the same method, so
 * a whole subtree is restored from one record.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPopupMenuItem extends DObject
{
	public DPopupMenuItem(DProperty object)
	{
		// Option 32 marks the item as an array element, so the owner's registerProperty skips it
		// and the item may have no name. Callers add it to the owner's list themselves.
		super(object, null, 32);
	}

	/**
	 * Option 49152 includes bit 16384, which isHexFormat checks.
	 */
	protected final DPropertyInt keystroke = new DPropertyInt(this, "keystroke", 49152);
	protected final DPropertyInt image = new DPropertyInt(this, "image", 32770);
	protected final DPropertyString caption = new DPropertyString(this, "caption",
			2097154);
	protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
	protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
	protected final DPropertyAction action = new DPropertyAction(this, "action");
	/**
	 * separator, editModeOnly and subItems use option 4096: the tag alone means true, and false,
	 * their default, writes nothing.
	 */
	protected final DPropertyBool separator = new DPropertyBool(this, "separator",
			4098, false);
	/**
	 * visible and enabled use option 8192 with a true default: the tag alone means false, so they
	 * appear only when switched off.
	 */
	protected final DPropertyBool visible = new DPropertyBool(this, "visible",
			8194, true);
	protected final DPropertyString name = new DPropertyString(this, "name",
			2097154);
	protected final DPropertyBool enabled = new DPropertyBool(this, "enabled",
			8194, true);
	protected final DPropertyBool editModeOnly = new DPropertyBool(this, "editModeOnly",
			4098, false);
	protected final DPropertyBool subItems = new DPropertyBool(this, "subItems",
			4098, false);
	protected final DPropertySecurity security = new DPropertySecurity(this, "security");
	protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
	protected final DArray subMenuItems = new DArray(this, "subMenuItems", 0, DPopupMenuItem::new);

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		int tag;
		// Tag 10 ends the record. A tag missing from the switch changes no property.
		while ((tag = in.getNextTag()) != 10)
		{
			switch (tag)
			{
				case 2:
				{
					image.loadTaggedContent(in);
					break;
				}
				case 4:
				{
					caption.loadTaggedContent(in);
					break;
				}
				case 5:
				{
					hint.loadTaggedContent(in);
					break;
				}
				case 7:
				{
					separator.loadTaggedContent(in);
					break;
				}
				case 8:
				{
					onClick.loadTaggedContent(in);
					break;
				}
				case 9:
				{
					visible.loadTaggedContent(in);
					break;
				}
				case 19:
				{
					action.loadTaggedContent(in);
					break;
				}
				case 20:
				{
					name.loadTaggedContent(in);
					break;
				}
				case 21:
				{
					enabled.loadTaggedContent(in);
					break;
				}
				case 24:
				{
					keystroke.loadTaggedContent(in);
					break;
				}
				case 29:
				{
					security.loadTaggedContent(in);
					break;
				}
				case 30:
				{
					editModeOnly.loadTaggedContent(in);
					break;
				}
				case 45:
				{
					loadItems(in);
					break;
				}
				case 46:
				{
					subItems.loadTaggedContent(in);
					break;
				}
				case 154:
				{
					accessRights.loadTaggedContent(in);
					break;
				}
			}
		}
	}

	private void loadItems(TaggedReader in)
			throws IOException
	{
		// The nested list uses the same record layout as the menu's own item list, so each child
		// record starting with tag 1 becomes a DPopupMenuItem loaded by this class.
		in.skip();
		TaggedReader subStream = in.getSubStreamReader();
		while (subStream.next())
		{
			subStream.skip();
			if (subStream.getCurrentTag() == 1)
			{
				DPopupMenuItem item = new DPopupMenuItem(subMenuItems);
				subMenuItems.properties.add(item);
				item.loadTaggedContent(subStream);
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// The opening tag 1 is what the list loaders look for, and the closing tag 10 is what
		// stops loadTaggedContent. Dropping either breaks reading of the enclosing list.
		out.putEmpty(1);
		if (!subMenuItems.isEmpty())
		{
			out.putEmpty(45);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter newOut = new TaggedWriter(data);

			for (DProperty p : subMenuItems.properties)
			{
				if (!(p instanceof DPopupMenuItem))
					continue;
				DPopupMenuItem item = (DPopupMenuItem) p;
				item.storeTaggedContent(newOut);
			}

			newOut.flush();
			if (data.size() != 0)
				out.putRaw(202, data);
		}

		accessRights.storeTaggedContentAs(154, out);
		caption.storeTaggedContentAs(4, out);
		hint.storeTaggedContentAs(5, out);
		action.storeTaggedContentAs(19, out);
		separator.storeTaggedContentAs(7, out);
		visible.storeTaggedContentAs(9, out);
		onClick.storeTaggedContentAs(8, out);
		name.storeTaggedContentAs(20, out);
		keystroke.storeTaggedContentAs(24, out);
		enabled.storeTaggedContentAs(21, out);
		editModeOnly.storeTaggedContentAs(30, out);
		security.storeTaggedContentAs(29, out);
		image.storeTaggedContentAs(2, out);
		subItems.storeTaggedContentAs(46, out);
		out.putEmpty(10);
	}
}
