/*
 * Declares callbacks for changes to a defect's text, state and external name and to its reasons
 * against being fixed or modified; each passes the new value.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;

/**
 * Told of changes to a defect.
 */
public interface IDefectListener
{
	void textChanged(IDefect defect, String newText);

	void stateChanged(IDefect defect, DefectState newState);

	void externalNameChanged(IDefect defect, String externalName);

	void whyNotAllowedToFixChanged(IDefect defect, String reason);

	void whyNotAllowedToModifyChanged(IDefect defect, String reason);
}
