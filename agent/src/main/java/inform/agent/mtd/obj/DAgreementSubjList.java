/*
 * Holds a list of agreement subjects. Each item is built from a script value, copied from another
 * list, or read from a flat tagged stream in which tag 1 opens a new subject. Writing delegates to
 * each subject's own storeTaggedContent.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAgreementSubjList extends DArray {
	public DAgreementSubjList(DProperty parent, String name) {
		super(parent, name, 2);
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		// The new item names this list as its parent but is not added to it here; it is returned
		// to the caller.
		DAgreementSubj item = new DAgreementSubj(this);
		item.loadScriptValue(obj);
		return item;
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, this.getClass()))
			for (DProperty sourceProperty :((DAgreementSubjList)source).properties)
				if (checkAssignType(sourceProperty, DAgreementSubj.class)) {
					DAgreementSubj sourceSubj = (DAgreementSubj)sourceProperty;
					DAgreementSubj subj = new DAgreementSubj(this);
					subj.assign(sourceSubj);
					properties.add(subj);
				}
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Tracks the subject opened by the latest tag 1. For tags 1, 2, 4, 1, 5 the first subject
		// gets name, datasourceId and fieldId, and the second gets name and agreesUp.
		DAgreementSubj agreementSubj = null;
		int tag;
		while ((tag = in.getNextTag()) != 0)
			switch (tag) {
			case 1:
				agreementSubj = new DAgreementSubj(this);
				agreementSubj.name.loadTaggedContent(in);
				properties.add(agreementSubj);
				break;
			case 2:
				// Tags 2 to 6 that come before any tag 1 have no subject to fill and are not
				// applied, and unknown tags fall through the switch unhandled.
				if (agreementSubj != null)
					agreementSubj.datasourceId.loadTaggedContent(in);
				break;
			case 3:
				if (agreementSubj != null)
					agreementSubj.componentId.loadTaggedContent(in);
				break;
			case 4:
				if (agreementSubj != null)
					agreementSubj.fieldId.loadTaggedContent(in);
				break;
			case 5:
				if (agreementSubj != null)
					agreementSubj.agreesUp.loadTaggedContent(in);
				break;
			case 6:
				if (agreementSubj != null)
					agreementSubj.agreesDown.loadTaggedContent(in);
				break;
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// Each subject writes its tags 1 to 6 in turn, as loadTaggedContent reads them. Items of
		// any other type are skipped.
		for (DProperty p : properties)
			if (p instanceof DAgreementSubj) {
				DAgreementSubj agreementSubj = (DAgreementSubj)p;
				agreementSubj.storeTaggedContent(out);
			}
	}
}
