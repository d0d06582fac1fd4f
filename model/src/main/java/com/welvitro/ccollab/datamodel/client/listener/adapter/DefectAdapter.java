/*
 * Gives a defect listener with empty handlers to subclass, and a static init that replays a
 * defect's current text, state, external name and two why-not reasons to any listener as if each
 * had just changed, so a new listener builds its view with the same handlers that serve later
 * updates.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

/**
 * A defect listener that ignores everything; subclasses handle what they need.
 */
public class DefectAdapter implements IDefectListener
{
	/** Tells the listener of the defect's current state. */
	public static void init(IDefect defect, IDefectListener listener)
	{
		// The five events always arrive in this order.
		listener.textChanged(defect, defect.getText());
		listener.stateChanged(defect, defect.getState());
		listener.externalNameChanged(defect, defect.getExternalName());
		listener.whyNotAllowedToFixChanged(defect, defect.getWhyNotAllowedToFix());
		listener.whyNotAllowedToModifyChanged(defect, defect.getWhyNotAllowedToModify());
	}

	@Override
	public void textChanged(IDefect defect, String newText)
	{
	}

	@Override
	public void stateChanged(IDefect defect, DefectState newState)
	{
	}

	@Override
	public void externalNameChanged(IDefect defect, String externalName)
	{
	}

	@Override
	public void whyNotAllowedToFixChanged(IDefect defect, String reason)
	{
	}

	@Override
	public void whyNotAllowedToModifyChanged(IDefect defect, String reason)
	{
	}
}
