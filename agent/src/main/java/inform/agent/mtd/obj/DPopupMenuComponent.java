/*
 * Describes a popup menu as a non-visual component: a list of menu items plus boolean flags and an
 * onPopup script string. Loading sends tag 40 to loadItems, which reads the nested list into
 * DPopupMenuItem objects, and sends each flag tag to its property. Storing fills the header slots
 * and writes the item list as an empty tag 40 followed by one raw 202 blob of item records. It
 * then writes each flag under the same tag number the loader expects.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Контекстное меню
 *
 * Класс описания всплывающего меню;
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DPopupMenuComponent extends NonVisualComponent
{
	/**
	 * Конструктор
	 * @param id Идентификатор
	 * @param options Опции
	 */
	public DPopupMenuComponent(int id, int options)
	{
		super(5, id, options);
	}

	// loadItems appends to this list directly. Each DPopupMenuItem is created with item option 32,
	// which registerProperty ignores, so construction alone does not add it here.
	protected final DArray items = new DArray(this, "items", 0, DPopupMenuItem::new);
	protected final DPropertyBool unchange = new DPropertyBool(this, "unchange", 32770);
	protected final DPropertyString onPopup = new DPropertyString(this, "onPopup", 2097154);
	protected final DPropertyBool invisible = new DPropertyBool(this, "invisible", 32770);
	protected final DPropertyBool disabled = new DPropertyBool(this, "disabled", 32770);
	protected final DPropertyBool checkedSubmenuItems = new DPropertyBool(this, "checkedSubmenuItems", 32770);
	protected final DPropertyBool selectFirstItem = new DPropertyBool(this, "selectFirstItem", 32770);
	// Unlike the other flags, numerateItems carries option 4096, so it is stored as a bare tag
	// when true and loaded as true whenever its tag appears.
	protected final DPropertyBool numerateItems = new DPropertyBool(this, "numerateItems", 4098);
	protected final DPropertyBool largeItems = new DPropertyBool(this, "largeItems", 32770);

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		int tag;
		// Tag 0 ends the menu's content. Unknown tags are passed to the base class.
		// Reads tags until tag 0. Tags this class does not handle go to super.loadTag, so the
		// base-class properties still load.
		while ((tag = (in.getNextTag())) != 0)
		{
			switch (tag)
			{
				case 40:
				{
					loadItems(in);
					break;
				}
				case 41:
				{
					unchange.loadTaggedContent(in);
					break;
				}
				case 42:
				{
					onPopup.loadTaggedContent(in);
					break;
				}
				case 43:
				{
					invisible.loadTaggedContent(in);
					break;
				}
				case 44:
				{
					disabled.loadTaggedContent(in);
					break;
				}
				case 46:
				{
					checkedSubmenuItems.loadTaggedContent(in);
					break;
				}
				case 47:
				{
					selectFirstItem.loadTaggedContent(in);
					break;
				}
				case 48:
				{
					numerateItems.loadTaggedContent(in);
					break;
				}
				case 49:
				{
					largeItems.loadTaggedContent(in);
					break;
				}
				default:
					super.loadTag(in);

			}
		}
	}

	private void loadItems(TaggedReader in)
			throws IOException
	{
		// Inside the item blob each record that begins with tag 1 is read by DPopupMenuItem up to
		// its closing tag 10. Records with any other leading tag create no item.
		in.skip();
		TaggedReader subStream = in.getSubStreamReader();
		while (subStream.next())
		{
			subStream.skip();
			if (subStream.getCurrentTag() == 1)
			{
				DPopupMenuItem item = new DPopupMenuItem(items);
				items.properties.add(item);
				item.loadTaggedContent(subStream);
			}
		}
	}

	@Override
	public void storeTaggedContent(final int[] header, final TaggedWriter out) throws IOException
	{
		header[0] = type.value;
		header[1] = id.value;
		header[6] = options;
		// An empty list writes no tag 40 at all, so a later load simply leaves items empty.
		if (!items.isEmpty())
		{
			out.putEmpty(40);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter newOut = new TaggedWriter(data);

			for (DProperty p : items.properties)
			{
				// Elements of items that are not menu items are never written.
				// Only DPopupMenuItem entries are written. Anything else in items is dropped on
				// store.
				if (!(p instanceof DPopupMenuItem))
					continue;
				DPopupMenuItem item = (DPopupMenuItem) p;
				item.storeTaggedContent(newOut);
			}

			newOut.flush();
			if (data.size() != 0)
				out.putRaw(202, data);
		}

		// Each flag writes only when storable and not at its default, so a menu whose flags all
		// hold their defaults produces no tags after the item list.
		unchange.storeTaggedContentAs(41, out);
		onPopup.storeTaggedContentAs(42, out);
		invisible.storeTaggedContentAs(43, out);
		disabled.storeTaggedContentAs(44, out);
		checkedSubmenuItems.storeTaggedContentAs(46, out);
		selectFirstItem.storeTaggedContentAs(47, out);
		numerateItems.storeTaggedContentAs(48, out);
		largeItems.storeTaggedContentAs(49, out);
	}
}
