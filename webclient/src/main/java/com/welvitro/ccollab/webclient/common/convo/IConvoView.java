/*
 * Gives the conversation activity access to the three sub-views it hands to its child activity
 * factories.
 */
package com.welvitro.ccollab.webclient.common.convo;

import com.welvitro.ccollab.webclient.common.convo.convodefectlog.IConvoDefectLogView;
import com.welvitro.ccollab.webclient.common.convo.convoform.IConvoFormView;
import com.welvitro.ccollab.webclient.common.convo.convolog.IConvoLogView;

public interface IConvoView {

	/**
	 * @return the convoLog
	 */
	public IConvoLogView getConvoLog();

	/**
	 * @return the form
	 */
	public IConvoFormView getForm();

	/**
	 * @return the defectLog
	 */
	public IConvoDefectLogView getDefectLog();
}
