/*
 * Holds the options for showing a value and moves them to and from a tagged stream: number, unit
 * and cents visibility, letter case, thousands separators, limits, allowed characters, boolean
 * texts, template and scale settings. Many options are flags whose tag carries no payload: reading
 * the tag sets the field, and writing emits an empty tag only when the field differs from its
 * initial value. Other options are property objects that read and write their own payload.
 * storeTaggedContentAs wraps everything in one nested entry and omits it entirely while isDefault
 * reports no storable change.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormat extends DObject {

	/**
	 * Takes the owning property, the name and the option bits, all passed unchanged to DObject.
	 */
	public DFormat(DProperty object, String name, int propOptions) {
		super(object, name, propOptions);
	}

	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Loops until tag 0. Tags not listed in the switch reach the default branch and are
		// ignored, unlike the panel loader, which forwards unknown tags to its base class.
		int tag;
		while ((tag = in.getNextTag()) != 0)
			switch (tag) {
				// The SF_NO_* tags turn off options whose initial value is true. No value is read
				// for them, so the presence of the tag alone is the setting.
				case 55: // SF_NO_NUMBER = 55
					showNumber.value = false;
					break;
				case 54: // SF_NO_UNIT = 54
					showUnit.value = false;
					break;
				case 53: // SF_NO_INTS = 53
					showInts.value = false;
					break;
				// Tags 52 and 65 carry no value and select a case constant directly;
				// storeTaggedContent writes the same tags back from stringCase.
				case 52: // SF_FIRSTLETTERUP = 52
					stringCase.value = StrCaseGenitive;
					break;
				case 65: // SF_ALLLETTERSUP = 65
					stringCase.value = StrCasePrepositional;
					break;
				case 51: // SF_THOUSANDSSEPARATOR = 51
					thousandSeparator.value = true;
					break;
				case 96: // SF_THOUSANDSSEPARATOR2 = 96
					withSeparator.value = true;
					break;
				case 64: // SF_NOTZERO = 64
					notZero.value = true;
					break;
				// Text, limit, template and numeric options read their value from the stream
				// through their own property object.
				case 98: // SF_FALSETEXT = 98
					falsePresentation.loadTaggedContent(in);
					break;
				case 99: // SF_TRUETEXT = 99
					truePresentation.loadTaggedContent(in);
					break;
				case 50: // SF_NO_CENTS = 50
					showCents.value = false;
					break;
				case 67: // SF_NO_2SIGN = 67
					monthTwoSigns.value = false;
					break;
				case 66: // SF_NO_YEAR
					noYear.value = true;
					break;
				case 61: // SF_TEMPLATE = 61
					template.loadTaggedContent(in);
					break;
				case 94: // SF_VALUES = 94
					filteredStringFormat.loadTaggedContent(in);
					break;
				case 95: // SF_SCLFACT = 95
					scaleConstant.loadTaggedContent(in);
					break;
				case 58: // SF_BLANKDASH = 58
					showWholeWord.value = true;
					break;
				case 60: // SF_INTERVAL = 60
					spellFormat.loadTaggedContent(in);
					break;
				// Tag 59 reads no value and sets spellFormat to SpellFormatTextNumberFull (1),
				// whereas tag 60 reads the value from the stream.
				case 59: // SF_INTERVALALLUP = 59
					spellFormat.value = SpellFormatTextNumberFull;
					break;
				// Marks the limit as present before loading its text; see the write condition for
				// SF_MIN and SF_MAX in storeTaggedContent.
				case 62: // SF_MIN = 62
					minValueSet = true;
					minValue.loadTaggedContent(in);
					break;
				case 63: // SF_MAX = 63
					maxValueSet = true;
					maxValue.loadTaggedContent(in);
					break;
				case 57: // SF_NUMBERKIND
					spellNumberKind.loadTaggedContent(in);
					break;
				case 56: // SF_FORMAT = 56
					scaleNumber.loadTaggedContent(in);
					break;
				case 91: // SF_MASK = 91
					decimalPoint.loadTaggedContent(in);
					break;
				case 100: // SF_SCL = 100
					scale.loadTaggedContent(in);
					break;
				case 73: // SF_STOREFORMAT = 73
					storeFormat.loadTaggedContent(in);
					break;
				case 92: // SF_EXCEPT = 92
					invalidChars.loadTaggedContent(in);
					break;
				case 93: // SF_VALIDCHR = 93
					validChars.loadTaggedContent(in);
					break;
				case 97: //SF_KEEPTAILZERO = 97
					keepTailZero.value = true;
					break;
				default:
					break;
			}
	}

	@Override
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException {
		// A format with no storable change writes nothing at all, not even the tag, so the parent
		// stream simply lacks this entry.
		if (isDefault())
			return;
		// The content is first written into a separate buffer through its own TaggedWriter, and
		// that writer is flushed before the buffer goes to putRaw as a single entry under the
		// given tag.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TaggedWriter data = new TaggedWriter(baos);
		storeTaggedContent(data);
		data.flush();
		out.putRaw(tag,baos);
	}

	/**
	 * Writes each option only when it differs from its initial state: int and enum options when
	 * not default, strings when not empty, and flags as empty tags. The write order differs from
	 * the loader's case order, which is fine because the loader handles each tag on its own.
	 */
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		if (!filteredStringFormat.isDefault())
			filteredStringFormat.storeTaggedContentAs(94, out); // SF_VALUES = 94
		if (!scaleConstant.isDefault())
			scaleConstant.storeTaggedContentAs(95, out); // SF_SCLFACT = 95
		if (!scale.isDefault())
			scale.storeTaggedContentAs(100, out); // SF_SCL = 100
		if (!scaleNumber.isDefault())
			scaleNumber.storeTaggedContentAs(56, out); // SF_FORMAT = 56
		if (!spellNumberKind.isDefault())
			spellNumberKind.storeTaggedContentAs(57, out); // SF_NUMBERKIND
		if (!decimalPoint.isDefault())
			decimalPoint.storeTaggedContentAs(91, out); // SF_MASK = 91
		if (!storeFormat.isDefault())
			storeFormat.storeTaggedContentAs(73, out); // SF_STOREFORMAT = 73
		// Only the two case values produced by tags 52 and 65 are written; any other non-default
		// stringCase value produces no output.
		if (!stringCase.isDefault())
			if (stringCase.value == StrCaseGenitive)
				stringCase.storeTaggedContentAs(52, out); // SF_FIRSTLETTERUP = 52
			else if (stringCase.value == StrCasePrepositional)
				stringCase.storeTaggedContentAs(65, out); // SF_ALLLETTERSUP = 65
		if (!spellFormat.isDefault())
			spellFormat.storeTaggedContentAs(60, out); // SF_INTERVAL = 60
		// Character lists and texts are tested with isEmpty rather than isDefault.
		if (!validChars.isEmpty())
			validChars.storeTaggedContentAs(93, out); // SF_VALIDCHR = 93
		if (!invalidChars.isEmpty())
			invalidChars.storeTaggedContentAs(92, out); // SF_EXCEPT = 92
		// Limits are written when their Set flags show they were loaded, or when they differ
		// from their initial values.
		if (minValueSet || !minValue.isDefault())
			out.putString(62, minValue.value); // SF_MIN = 62
		if (maxValueSet || !maxValue.isDefault())
			out.putString(63, maxValue.value); // SF_MAX = 63
		if (!this.falsePresentation.isEmpty())
			this.falsePresentation.storeTaggedContentAs(98, out); // SF_FALSETEXT = 98
		if (!this.truePresentation.isEmpty())
			this.truePresentation.storeTaggedContentAs(99, out); // SF_TRUETEXT = 99
		if (!template.isEmpty())
			template.storeTaggedContentAs(61, out); // SF_TEMPLATE = 61
		// Flags that start false are written when true, and the SF_NO_* flags further down, which
		// start true, are written when false. Example: setting showCents to false writes empty tag
		// 50, and reading tag 50 sets showCents back to false.
		if (this.keepTailZero.value)
			out.putEmpty(97); // SF_KEEPTAILZERO = 97
		if (this.notZero.value)
			out.putEmpty(64); // SF_NOTZERO = 64
		if (this.showWholeWord.value)
			out.putEmpty(58); // SF_BLANKDASH = 58
		if (this.thousandSeparator.value)
			out.putEmpty(51); // SF_THOUSANDSSEPARATOR = 51
		if (this.withSeparator.value)
			out.putEmpty(96); // SF_THOUSANDSSEPARATOR2 = 96
		if (this.noYear.value)
			out.putEmpty(66); // SF_NO_YEAR = 66
		if (!this.showInts.value)
			out.putEmpty(53); // SF_NO_INTS = 53
		if (!this.showCents.value)
			out.putEmpty(50); // SF_NO_CENTS = 50
		if (!this.monthTwoSigns.value)
			out.putEmpty(67); // SF_NO_2SIGN = 67
		if (!this.showUnit.value)
			out.putEmpty(54); // SF_NO_UNIT = 54
		if (!this.showNumber.value)
			out.putEmpty(55); // SF_NO_NUMBER = 55
	}

	/**
	 * Reports default only when every property in the list is either unchanged or not storable;
	 * any storable property that is not default makes the whole format non-default.
	 */
	public boolean isDefault() {
		for (DProperty p: properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		return true;
	}

	/**
	 * Values stored in stringCase by the loader: Genitive for tag 52 and Prepositional for tag 65.
	 */
	protected final int StrCaseNominative = 0;
	protected final int StrCaseGenitive = 1;
	protected final int StrCasePrepositional = 2;

	/**
	 * Values for spellFormat; tag 59 sets SpellFormatTextNumberFull directly.
	 */
	protected final int SpellFormatDefault = 0;
	protected final int SpellFormatTextNumberFull = 1;
	protected final int SpellFormatTextNumberShort = 2;
	protected final int SpellFormatNumberFull = 3;
	protected final int SpellFormatNumberShort = 4;

	/**
	 * Each property passes this format as its owner; the trailing comment gives the tag it is read
	 * and written under.
	 */
	protected final DPropertyInt filteredStringFormat = new DPropertyInt(this, "filteredStringFormat", 32770, -1); // SF_VALUES = 94
	protected final DPropertyInt scaleConstant = new DPropertyInt(this, "scaleConstant", 32770, -1); // SF_SCLFACT = 95
	protected final DPropertyInt scaleNumber = new DPropertyInt(this, "scaleNumber", 32770, -1); // SF_FORMAT = 56
	protected final DPropertyInt spellNumberKind = new DPropertyInt(this, "spellNumberKind", 32770, -1); // SF_NUMBERKIND
	protected final DPropertyInt scale = new DPropertyInt(this, "scale", 32770, 0); // SF_SCL = 100
	protected final DPropertyEnum decimalPoint = new DPropertyEnum(this, "decimalPoint", 32770, -1, DFormat.SHEET_FORMAT_DECIMAL_POINTS); // SF_MASK = 91
	protected final DPropertyEnum storeFormat = new DPropertyEnum(this, "storeFormat", 32770, -1, DFormat.SHEET_FORMAT_INTERVAL_STORE_FORMATS);// SF_STOREFORMAT = 73
	protected final DPropertyEnum stringCase = new DPropertyEnum(this, "stringCase", 32770, -1, DFormat.SHEET_FORMAT_STRING_CASE);
	protected final DPropertyEnum spellFormat = new DPropertyEnum(this, "spellFormat", 32770, DFormat.SHEET_FORMAT_SPELL_FORMATS);
	protected final DPropertyString validChars = new DPropertyString(this, "validChars", 2097154); // SF_VALIDCHR = 93
	protected final DPropertyString invalidChars = new DPropertyString(this, "invalidChars", 2097154); // SF_EXCEPT = 92
	protected final DPropertyString minValue = new DPropertyString(this, "minValue", 2097154); // SF_MIN = 62
	protected final DPropertyString maxValue = new DPropertyString(this, "maxValue", 2097154); // SF_MAX = 63
	protected final DPropertyString falsePresentation = new DPropertyString(this, "falsePresentation", 2097154); // SF_FALSETEXT = 98
	protected final DPropertyString truePresentation = new DPropertyString(this, "truePresentation", 2097154); // SF_TRUETEXT = 99
	protected final DPropertyString template = new DPropertyString(this, "template", 524290); // SF_TEMPLATE = 61
	/**
	 * Flags given false here are written by storeTaggedContent when they become true. Those given
	 * true further down are written when they become false.
	 */
	protected final DPropertyBool keepTailZero = new DPropertyBool(this, "keepTailZero", 4098, false); // SF_KEEPTAILZERO = 97
	protected final DPropertyBool notZero = new DPropertyBool(this, "notZero", 4098, false); // SF_NOTZERO = 64
	protected final DPropertyBool showWholeWord = new DPropertyBool(this, "showWholeWord", 4098, false); // SF_BLANKDASH = 58
	protected final DPropertyBool thousandSeparator = new DPropertyBool(this, "thousandSeparator", 4098, false); // SF_THOUSANDSSEPARATOR = 51
	protected final DPropertyBool withSeparator = new DPropertyBool(this, "withSeparator", 4098, false); // SF_THOUSANDSSEPARATOR2 = 96
	protected final DPropertyBool noYear = new DPropertyBool(this, "noYear", 4098, false); // SF_NO_YEAR = 66
	protected final DPropertyBool showInts = new DPropertyBool(this, "showInts", 4098, true); // SF_NO_INTS = 53
	protected final DPropertyBool showCents = new DPropertyBool(this, "showCents", 4098, true); // SF_NO_CENTS = 50
	protected final DPropertyBool monthTwoSigns = new DPropertyBool(this, "monthTwoSigns", 4098, true); // SF_NO_2SIGN = 67
	protected final DPropertyBool showUnit = new DPropertyBool(this, "showUnit", 4098, true); // SF_NO_UNIT = 54
	protected final DPropertyBool showNumber = new DPropertyBool(this, "showNumber", 4098, true); // SF_NO_NUMBER = 55
	/**
	 * Set only by the loader for tags 62 and 63 and never cleared in this class, so a limit that
	 * was read is always written back.
	 */
	private boolean minValueSet = false;
	private boolean maxValueSet = false;
}
