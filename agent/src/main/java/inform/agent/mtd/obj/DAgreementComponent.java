/*
 * Serializes an agreement component's properties to a tagged stream and reads them back, pairing
 * each property with a one-character tag. storeTaggedContent fills the header and writes every
 * scalar property. It then writes the subject list and the parameter list as nested streams when
 * they hold items, and finally hands over to the parent class. loadTaggedContent dispatches each
 * tag it reads to the matching property and passes tags it does not know to the parent's loadTag.
 * Both methods must use the same tag for a property, or a saved value loads into the wrong field
 * or is lost.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAgreementComponent extends NonVisualComponent {
	public DAgreementComponent(int id, int options) {
		// The first argument is fixed to 801 for every instance of this class, while id and
		// options come from the caller.
		super(801, id, options);
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		// Fills the header array from the component before any tag is written.
		getHeader(header);
		onAgree.storeTaggedContentAs('*', out);
		onDisagree.storeTaggedContentAs('+', out);
		onSubjectAgreement.storeTaggedContentAs('S', out);
		onDocumentSelected.storeTaggedContentAs('5', out);
		onBeforeMoveFurther.storeTaggedContentAs('9', out);
		onAfterMoveFurther.storeTaggedContentAs(';', out);
		getSubjectConsiderationRequired.storeTaggedContentAs('Z', out);
		onAgreementMessage.storeTaggedContentAs(']', out);
		onCheckPointSkip.storeTaggedContentAs('^', out);
		automaticDocumentSelection.storeTaggedContentAs('V', out);
		autoCommit.storeTaggedContentAs('W', out);
		commentFmtMode.storeTaggedContentAs('[', out);
		enabled.storeTaggedContentAs('X', out);
		respectDocName.storeTaggedContentAs('U', out);
		securityId.storeTaggedContentAs(':', out);
		commentSchemeCtrlId.storeTaggedContentAs('\\', out);
		historyDatasourceId.storeTaggedContentAs(',', out);
		docStateCtrlId.storeTaggedContentAs('8', out);
		moveFurtherQuestion.storeTaggedContentAs('Y', out);
		nodeId.storeTaggedContentAs('(', out);
		docKindDatasourceId.storeTaggedContentAs('-', out);
		docKindFieldId.storeTaggedContentAs('.', out);
		docNameDatasourceId.storeTaggedContentAs('/', out);
		docNameFieldId.storeTaggedContentAs('0', out);
		docIdDatasourceId.storeTaggedContentAs('6', out);
		docIdFieldId.storeTaggedContentAs('7', out);
		agreementPointDatasourceId.storeTaggedContentAs('3', out);
		agreementPointFieldId.storeTaggedContentAs('4', out);
		docNumberDatasourceId.storeTaggedContentAs('1', out);
		docNumberFieldId.storeTaggedContentAs('2', out);
		// An empty list writes no tag at all, and on load its absence leaves the list untouched.
		if (!subjects.isEmpty())
			subjects.storeTaggedContentAsNonEmptyStream(')', out);
		if (!paramsSync.isEmpty())
			paramsSync.storeTaggedContentAsNonEmptyStream('<', out);
		// Runs last, so the parent's tags follow those of this class in the stream.
		super.storeTaggedContent(header, out);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		// Reads tags until getNextTag returns 0, and each scalar case lets its property read its
		// own value from the same reader.
		while ((tag = in.getNextTag()) != 0)
			switch (tag) {
			case 'S': onSubjectAgreement.loadTaggedContent(in);  break;
			case '5': onDocumentSelected.loadTaggedContent(in);  break;
			case '9': onBeforeMoveFurther.loadTaggedContent(in);  break;
			case ';': onAfterMoveFurther.loadTaggedContent(in);  break;
			case 'Z': getSubjectConsiderationRequired.loadTaggedContent(in);  break;
			case ']': onAgreementMessage.loadTaggedContent(in);  break;
			case '^': onCheckPointSkip.loadTaggedContent(in);  break;
			case 'V': automaticDocumentSelection.loadTaggedContent(in);  break;
			case 'W': autoCommit.loadTaggedContent(in);  break;
			case '[': commentFmtMode.loadTaggedContent(in);  break;
			case 'X': enabled.loadTaggedContent(in);  break;
			case 'U': respectDocName.loadTaggedContent(in);  break;
			case ':': securityId.loadTaggedContent(in);  break;
			case '\\': commentSchemeCtrlId.loadTaggedContent(in);  break;
			case ',': historyDatasourceId.loadTaggedContent(in);  break;
			case '8': docStateCtrlId.loadTaggedContent(in);  break;
			case 'Y': moveFurtherQuestion.loadTaggedContent(in);  break;
			case '(': nodeId.loadTaggedContent(in);  break;
			// Tag 'T' is accepted and dropped, and this class's storeTaggedContent does not write
			// it.
			case 'T': /* ignored */  break;
			case '-': docKindDatasourceId.loadTaggedContent(in);  break;
			case '.': docKindFieldId.loadTaggedContent(in);  break;
			case '/': docNameDatasourceId.loadTaggedContent(in);  break;
			case '0': docNameFieldId.loadTaggedContent(in);  break;
			case '6': docIdDatasourceId.loadTaggedContent(in);  break;
			case '7': docIdFieldId.loadTaggedContent(in);  break;
			case '3': agreementPointDatasourceId.loadTaggedContent(in);  break;
			case '4': agreementPointFieldId.loadTaggedContent(in);  break;
			case '1': docNumberDatasourceId.loadTaggedContent(in);  break;
			case '2': docNumberFieldId.loadTaggedContent(in);  break;
			// The subject list is read from its own nested reader, so its numbered tags 1 to 6 are
			// read by that list rather than by this switch.
			case ')': subjects.loadTaggedContent(in.getSubStreamReader());  break;
			case '<':
				// The parameter list arrives wrapped in a further level of nesting. This nested
				// stream is walked with next and getCurrentTag rather than getNextTag, and tags
				// other than 1 or 2 get no handling here.
				TaggedReader subStream = in.getSubStreamReader();
				while (subStream.next()) {
					int t = subStream.getCurrentTag();
					// sub-stream with tag 1 is skipped, tag 2 holds the parameter list
					if (t == 1)
						subStream.getSubStreamReader();
					else if (t == 2)
						paramsSync.loadTaggedContent(subStream.getSubStreamReader());
				}
				break;
			case '*': onAgree.loadTaggedContent(in);  break;
			case '+': onDisagree.loadTaggedContent(in);  break;
			// Any tag not listed above goes to the parent's loadTag, so parent properties load
			// from the same loop.
			default:
				super.loadTag(in);  break;
			}
	}

	/**
	 * Each property is created with this component as its parent and a fixed name. These fields
	 * are set only after NonVisualComponent's constructor returns, so that constructor cannot
	 * reach them.
	 */
	protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId", 2);
	/**
	 * The on... strings and getSubjectConsiderationRequired share option value 2097154, while
	 * moveFurtherQuestion and the bool and int settings use 32770. The code here passes these
	 * values to the property constructors without interpreting them.
	 */
	protected final DPropertyString onAgree = new DPropertyString(this, "onAgree", 2097154);
	protected final DPropertyString onDisagree = new DPropertyString(this, "onDisagree", 2097154);
	protected final DPropertyString onSubjectAgreement = new DPropertyString(this, "onSubjectAgreement", 2097154);
	protected final DPropertyString onDocumentSelected = new DPropertyString(this, "onDocumentSelected", 2097154);
	protected final DPropertyString onBeforeMoveFurther = new DPropertyString(this, "onBeforeMoveFurther", 2097154);
	protected final DPropertyString onAfterMoveFurther = new DPropertyString(this, "onAfterMoveFurther", 2097154);
	protected final DPropertyString getSubjectConsiderationRequired = new DPropertyString(this, "getSubjectConsiderationRequired", 2097154);
	protected final DPropertyString onAgreementMessage = new DPropertyString(this, "onAgreementMessage", 2097154);
	protected final DPropertyString onCheckPointSkip = new DPropertyString(this, "onCheckPointSkip", 2097154);
	protected final DPropertyString moveFurtherQuestion = new DPropertyString(this, "moveFurtherQuestion", 32770);
	protected final DPropertyBool automaticDocumentSelection = new DPropertyBool(this, "automaticDocumentSelection", 32770);
	protected final DPropertyBool autoCommit = new DPropertyBool(this, "autoCommit", 32770);
	protected final DPropertyBool commentFmtMode = new DPropertyBool(this, "commentFmtMode", 32770);
	protected final DPropertyBool enabled = new DPropertyBool(this, "enabled", 32770);
	protected final DPropertyBool respectDocName = new DPropertyBool(this, "respectDocName", 32770);
	protected final DPropertyInt securityId = new DPropertyInt(this, "securityId", 32770);
	protected final DPropertyInt commentSchemeCtrlId = new DPropertyInt(this, "commentSchemeCtrlId", 32770);
	protected final DPropertyInt historyDatasourceId = new DPropertyInt(this, "historyDatasourceId", 32770);
	protected final DPropertyInt docStateCtrlId = new DPropertyInt(this, "docStateCtrlId", 32770);
	protected final DPropertyInt docKindDatasourceId = new DPropertyInt(this, "docKindDatasourceId", 32770);
	protected final DPropertyInt docKindFieldId = new DPropertyInt(this, "docKindFieldId", 32770);
	protected final DPropertyInt docNameDatasourceId = new DPropertyInt(this, "docNameDatasourceId", 32770);
	protected final DPropertyInt docNameFieldId = new DPropertyInt(this, "docNameFieldId", 32770);
	protected final DPropertyInt docIdDatasourceId = new DPropertyInt(this, "docIdDatasourceId", 32770);
	protected final DPropertyInt docIdFieldId = new DPropertyInt(this, "docIdFieldId", 32770);
	protected final DPropertyInt agreementPointDatasourceId = new DPropertyInt(this, "agreementPointDatasourceId", 32770);
	protected final DPropertyInt agreementPointFieldId = new DPropertyInt(this, "agreementPointFieldId", 32770);
	protected final DPropertyInt docNumberDatasourceId = new DPropertyInt(this, "docNumberDatasourceId", 32770);
	protected final DPropertyInt docNumberFieldId = new DPropertyInt(this, "docNumberFieldId", 32770);
	/**
	 * These two lists are the only properties stored as nested streams, and only when they are
	 * non-empty.
	 */
	protected final DParameterSyncList paramsSync = new DParameterSyncList(this, "paramsSync");
	protected final DAgreementSubjList subjects = new DAgreementSubjList(this, "subjects");
}
