/*
 * Describes a panel control on a form: caption, sizing, tab, border, bevel, layout and applied
 * design-style settings. Each setting is a property object that reads and writes its own value.
 * loadTaggedContent and storeTaggedContent map each property to a fixed numeric tag, so the switch
 * in the loader and the write sequence must use the same numbers. The trailing number on each
 * field declaration is that tag. Tags this class does not know are handed to the base control.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormPanel extends DFormControl {
	
	/**
	 * Passes the fixed value 7 as the first argument of DFormControl, ahead of the id, the four
	 * rectangle edges and the options.
	 */
	public DFormPanel(int id, int left, int top, int right, int bottom, int options) {
		super(7, id, left, top, right, bottom, options);
	}


	/**
	 * Each property passes this panel as its owner; the trailing number is the tag it is read and
	 * written under.
	 */
	protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154); // 15
	protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 4098); // 41
	protected final DPropertyBool tabStop = new DPropertyBool(this,"tabStop",32770); // 44
	protected final DPropertyBool borders = new DPropertyBool(this, "borders", 4098); // 50
	protected final DPropertyInt borderWidth = new DPropertyInt(this,"borderWidth",32770); // 42
	protected final DPropertyInt tabOrder = new DPropertyInt(this,"tabOrder",32770); // 45
	protected final DPropertyInt bevelWidth = new DPropertyInt(this,"bevelWidth",32770); // 48
	protected final DPropertyInt layout = new DPropertyInt(this,"layout",32770); // 51
	protected final DPropertyInt borderStyle = new DPropertyInt(this,"borderStyle",131074); // 43
	protected final DPropertyInt bevelInner = new DPropertyInt(this,"bevelInner",131074); // 46
	protected final DPropertyInt bevelOuter = new DPropertyInt(this,"bevelOuter",131074); // 47
	protected final DPropertyInt bevelKind = new DPropertyInt(this,"bevelKind",131074); // 49

	protected final DPropertyDouble designStyleID = new DPropertyDouble(this,"designStyleID", 2); // 52, saved id of the design style, which was applied to the widget
		
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int t;
		// Reads tags until getNextTag returns 0, which ends this object's content. Each known tag
		// hands the reader to the matching property, which consumes the value that follows.
		for (; (t = in.getNextTag()) != 0; )
			switch (t) {
				case 15:
					caption.loadTaggedContent(in);
					break;
				case 41:
					autoSize.loadTaggedContent(in);
					break;
				case 42:
					borderWidth.loadTaggedContent(in);
					break;
				case 43:
					borderStyle.loadTaggedContent(in);
					break;
				case 44:
					tabStop.loadTaggedContent(in);
					break;
				case 45:
					tabOrder.loadTaggedContent(in);
					break;
				case 46:
					bevelInner.loadTaggedContent(in);
					break;
				case 47:
					bevelOuter.loadTaggedContent(in);
					break;
				case 48:
					bevelWidth.loadTaggedContent(in);
					break;
				case 49:
					bevelKind.loadTaggedContent(in);
					break;
				case 50:
					borders.loadTaggedContent(in);
					break;
				case 51:
					layout.loadTaggedContent(in);
					break;
				case 52:
					designStyleID.loadTaggedContent(in);
					break;
				// Any other tag is passed to DFormControl.loadTag with the same reader, so tags
				// stored by the base control are still read.
				default:
					super.loadTag(in);
			}
	}
	public void storeTaggedContent(int[] header,TaggedWriter out) throws IOException {
		// The header is filled before any property is written. The properties then follow in
		// ascending tag order, 15 and then 41 to 52, using the same numbers the loader switches
		// on.
		getHeader(header);
		caption.storeTaggedContentAs(15,out);
		autoSize.storeTaggedContentAs(41,out);
		borderWidth.storeTaggedContentAs(42,out);
		borderStyle.storeTaggedContentAs(43,out);
		tabStop.storeTaggedContentAs(44,out);
		tabOrder.storeTaggedContentAs(45,out);
		bevelInner.storeTaggedContentAs(46,out);
		bevelOuter.storeTaggedContentAs(47,out);
		bevelWidth.storeTaggedContentAs(48,out);
		bevelKind.storeTaggedContentAs(49,out);
		borders.storeTaggedContentAs(50,out);
		layout.storeTaggedContentAs(51,out);
		designStyleID.storeTaggedContentAs(52, out);
	}

}
