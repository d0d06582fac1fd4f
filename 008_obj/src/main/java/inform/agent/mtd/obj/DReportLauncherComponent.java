package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Non-visual component of type 201. Loading dispatches by tag, so the store order does not need to
 * match the tag numbers.
 */
public class DReportLauncherComponent extends NonVisualComponent {

	public DReportLauncherComponent(int id, int options) {
		super(201, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader stream) throws IOException {
		int tag;
		while ((tag = stream.getNextTag()) != 0) {
			switch(tag) {
				case 44:
					reportID.loadTaggedContent(stream);
					break;
					
				case 40:
					reportObsolateID.loadTaggedContent(stream);
					break;
					
				case 43:
					outputType.loadTaggedContent(stream);
					break;
					
				case 49:
					showMode.loadTaggedContent(stream);
					break;

				// Tag 41 is followed by a sub stream holding customAction, which is read in the
				// same step.
				case 41:
					action.loadTaggedContent(stream);
					customAction.loadTaggedContent(stream.getSubStreamReader());
					break;
					
				case 51:
					notStoreParams.loadTaggedContent(stream);
					break;
					
				// A storeMode of 2 means a saveSettings sub stream follows. Store uses the same
				// test, so both sides must change together.
				case 50:
					storeMode.loadTaggedContent(stream);
					if (storeMode.value == 2)
						saveSettings.loadTaggedContent(stream.getSubStreamReader());
					break;
					
				case 46:
					configStorage.loadTaggedContent(stream);
					break;
					
				case 52:
					copyFileName.loadTaggedContent(stream);
					break;
					
				case 53:
					docName.loadTaggedContent(stream);
					break;
					
				case 54:
					dontAskParams.loadTaggedContent(stream);
					break;
					
				case 56:
					printDocument.loadTaggedContent(stream);
					break;
					
				case 57:
					datasourceID.loadTaggedContent(stream);
					break;
					
				case 58:
					fieldID.loadTaggedContent(stream);
					break;
					
				case 59:
					captionFieldID.loadTaggedContent(stream);
					break;
					
				case 60:
					rootNodeID.loadTaggedContent(stream);
					break;

				case 61:
					targetCtrlID.loadTaggedContent(stream);
					break;
					
				// Tags 47 and 48 are accepted and dropped so they never reach the base loader.
				// They are not written back.
				case 47:
				case 48:
					break;
					
				default:
					super.loadTag(stream);
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		header[0] = super.type.value;
		header[1] = super.id.value;
		header[6] = options;

		reportID.storeTaggedContentAs(44, out);
		reportObsolateID.storeTaggedContentAs(40, out);
		outputType.storeTaggedContentAs(43, out);
		showMode.storeTaggedContentAs(49, out);
		
		action.storeTaggedContentAs(41, out);
		// customAction is written as a raw 202 block right after tag 41, but only when action is
		// non-zero.
		if (action.value != 0) {
			ByteArrayOutputStream subData = new ByteArrayOutputStream();
			TaggedWriter subOut = new TaggedWriter(subData);
			customAction.storeTaggedContent(subOut);
			// Flush before putRaw so subData holds every byte the sub writer produced.
			subOut.flush();
			out.putRaw(202, subData);
		}
		
		configStorage.storeTaggedContentAs(46, out);

		storeMode.storeTaggedContentAs(50, out);
		// This must stay next to tag 50 and use the same value 2 test as the loader.
		if (storeMode.value == 2) {
			ByteArrayOutputStream subData = new ByteArrayOutputStream();
			TaggedWriter subOut = new TaggedWriter(subData);
			saveSettings.storeTaggedContent(subOut);
			subOut.flush();
			out.putRaw(202, subData);
		}
		
		// Tag 52 is written before 51. This is harmless because loading matches by tag, not by
		// position.
		copyFileName.storeTaggedContentAs(52, out);
		notStoreParams.storeTaggedContentAs(51, out);
		docName.storeTaggedContentAs(53, out);
		dontAskParams.storeTaggedContentAs(54, out);
		printDocument.storeTaggedContentAs(56, out);
		datasourceID.storeTaggedContentAs(57, out);
		fieldID.storeTaggedContentAs(58, out);
		captionFieldID.storeTaggedContentAs(59, out);
		rootNodeID.storeTaggedContentAs(60, out);
		targetCtrlID.storeTaggedContentAs(61, out);
	}

	/**
	 * Nine codes for the nine outputTypes names, passed to the enum together. Keep both arrays the
	 * same length when adding a type.
	 */
	private final int numberTypes[] = { 3, 6, 7, 8, 9, 10, 11, 12, 13 };
	private final String outputTypes[] = {	"Html", "PDF", "PhxDoc", "Text", "WordDocx", "XLSX", "ODT", "ODS",
											"ServerPDF" };
	private final String printDocumentTypes[] = { "default", "print", "open" };
	private final String configStorageTypes[] = { "configUnused", "configUser", "configGlobal" };
	private final String showModeTypes[] = { "default", "hide", "show" };
	private final String storeModeTypes[] = { "default", "lose", "store" };

	protected final DPropertyEnum outputType = new DPropertyEnum(this, "outputType",
			131074, numberTypes, outputTypes);
	protected final DPropertyInt action = new DPropertyInt(this, "action", 32770);
	protected final DFieldAction customAction = new DFieldAction(this, "customAction");
	protected final DPropertyString docName = new DPropertyString(this, "docName",
			2097154);
	protected final DPropertyString copyFileName = new DPropertyString(this, "copyFileName",
			2097154);
	protected final DPropertyBool dontAskParams = new DPropertyBool(this, "dontAskParams", 32770,
			false);
	protected final DPropertyEnum configStorage = new DPropertyEnum(this, "configStorage", 32770,
			configStorageTypes);
	protected final DPropertyEnum showMode = new DPropertyEnum(this, "showMode", 32770,
			showModeTypes);
	protected final DPropertyEnum storeMode = new DPropertyEnum(this, "storeMode", 32770,
			storeModeTypes);
	protected final DPropertyBool notStoreParams = new DPropertyBool(this, "notStoreParams", 32770);
	protected final DPropertyEnum printDocument = new DPropertyEnum(this, "printDocument", 32770,
			printDocumentTypes);

	protected final DPropertyNodeRef reportID = new DPropertyNodeRef(this, "reportID", 2);
	protected final DPropertyNodeRef reportObsolateID = new DPropertyNodeRef(this, "reportObsolateID",
			2);
	protected final DPropertyDouble rootNodeID = new DPropertyDouble(this, "rootNodeID", 2);

	protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
	protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770);
	protected final DPropertyInt captionFieldID = new DPropertyInt(this, "captionFieldID", 32770);
	protected final DPropertyInt targetCtrlID = new DPropertyInt(this, "targetCtrlID", 32770);

	protected final DFieldSaveSettings saveSettings = new DFieldSaveSettings(this, "saveSettings");
}
