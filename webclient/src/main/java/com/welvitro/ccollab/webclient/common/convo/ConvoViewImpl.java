/*
 * Binds the three conversation sub-views from a UiBinder template and exposes them through
 * IConvoView. It also derives their debug ids from its own.
 */
package com.welvitro.ccollab.webclient.common.convo;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.convo.convodefectlog.ConvoDefectLogViewImpl;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormViewImpl;
import com.welvitro.ccollab.webclient.common.convo.convolog.ConvoLogViewImpl;

public class ConvoViewImpl extends Composite implements IConvoView {

	private static ConvoViewImplUiBinder uiBinder = GWT
			.create(ConvoViewImplUiBinder.class);

	interface ConvoViewImplUiBinder extends UiBinder<Widget, ConvoViewImpl> {
	}

	@UiField
	ConvoLogViewImpl convoLog;
	@UiField
	ConvoFormViewImpl form;
	@UiField
	ConvoDefectLogViewImpl defectLog;

	/**
	 * setParentForm needs the UiField widgets, which are filled only by createAndBindUi.
	 */
	public ConvoViewImpl() {
		initWidget(uiBinder.createAndBindUi(this));
		convoLog.setParentForm(this);
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		convoLog.ensureDebugId(baseID + ".convoLog");
		form.ensureDebugId(baseID + ".form");
		defectLog.ensureDebugId(baseID + ".defectLog");
	}

	@Override
    public ConvoLogViewImpl getConvoLog() {
	    return convoLog;
	}

	@Override
    public ConvoFormViewImpl getForm() {
	    return form;
	}

	@Override
    public ConvoDefectLogViewImpl getDefectLog() {
	    return defectLog;
	}
}
