/*
 * Toolbar controller whose toggle buttons switch the file comparison view into or out of advance
 * mode. Any toggle looks up its button and passes the button's down state to setAdvanceMode.
 * setFileComparationModeView must be called before any toggle fires.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.welvitro.ccollab.webclient.common.BaseToolbarController;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;

public class SimpleToolbarOptionsController extends BaseToolbarController<Integer>
{

	private FileComparationModeView fileComparationModeView;

	public void setFileComparationModeView(FileComparationModeView fileComparationModeView)
	{
		this.fileComparationModeView = fileComparationModeView;
	}

	@Override
	protected void initButtons()
	{
	}

	@Override
	protected void onToggleButtonValueChange(ValueChangeEvent<Boolean> event)
	{
		int buttonId = super.getEventType(event);
		ToolToggleButton button = getButton(buttonId);
		// The down state of the toggled button alone decides the mode, so a pressed button sends
		// true and a released one sends false.
		fileComparationModeView.setAdvanceMode(button.isDown());
	}

	@Override
	public void addButton(Integer buttonId, ToolToggleButton button)
	{
		super.addButton(buttonId, button);
		// Allowing all buttons to be up lets a pressed button be released, which is what sends
		// false to setAdvanceMode.
		button.setAllUpAllowed(true);
		button.setTextStyle("simpleModeToolbarButtonStyle");
	}
}
