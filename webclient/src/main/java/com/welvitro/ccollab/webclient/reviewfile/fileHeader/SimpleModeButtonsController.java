/*
 * Toolbar controller for the simple-mode buttons, with one toggle button per diff display mode,
 * keyed by the mode's integer value. updateToolbar stores the file's change information and
 * selects the default mode's button under the value-change lock. A user toggle maps the button
 * back to its mode, finds the first change data with that mode, and asks the comparison view to
 * switch to it as a SIMPLE_MODE change. Programmatic selections are made under the lock so that
 * they do not cause a version change.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.webclient.common.BaseToolbarController;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;

import java.util.List;

class SimpleModeButtonsController extends BaseToolbarController<Integer>
{
	private IFileChangeInformation fileChangeInformation;
	private FileComparationModeViewImpl fileComparationModeView;

	/**
	 * Left empty; buttons are registered afterwards through addButton.
	 */
	@Override
	protected void initButtons()
	{
	}

	/**
	 * Labels the button from the display mode and registers it under the mode's integer value,
	 * which is the key that getChangeType later maps back to a mode.
	 */
	public void addButton(ToolToggleButton button, DiffViewerDisplayMode displayMode)
	{
		button.setTextStyle("simpleModeToolbarButtonStyle");
		button.setText(displayMode.getName());
		button.setTitle(displayMode.getDescription());
		addButton(displayMode.getValue(), button);
	}

	@Override
	protected void onToggleButtonValueChange(ValueChangeEvent<Boolean> event)
	{
		// Toggles made while the lock is held come from code, not the user, so they are ignored
		// here.
		if (!isValueChangeLocked())
			updateDiffViewerView(event);
	}

	void setFileComparationModeView(FileComparationModeViewImpl fileComparationModeView)
	{
		this.fileComparationModeView = fileComparationModeView;
	}

	private DiffViewerDisplayMode getChangeType(ValueChangeEvent<Boolean> event)
	{
		int changeType = super.getEventType(event);
		return DiffViewerDisplayMode.fromValue(changeType, null);
	}

	/**
	 * Linear search that returns the first entry whose display mode matches, or null when none
	 * does. It reads fileChangeInformation, so updateToolbar must have run first.
	 */
	private IFileChangeData getChangeData(DiffViewerDisplayMode neededDiffVersionCompareOption)
	{
		IFileChangeData result = null;
		List<IFileChangeData> fileChangeDataList = fileChangeInformation.getFileChangeDataList();
		for (IFileChangeData changeData : fileChangeDataList)
		{
			if (changeData.getDiffViewerDisplayMode() == neededDiffVersionCompareOption)
			{
				result = changeData;
				break;
			}
		}
		return result;
	}

	private void updateDiffViewerView(ValueChangeEvent<Boolean> event)
	{
		IFileChangeData currentChangeData = getChangeData(getChangeType(event));
		// When no change data has the chosen mode, the toggle is dropped without switching
		// versions.
		if (currentChangeData == null)
			return;
		if (fileComparationModeView != null)
			fileComparationModeView.changeDiffViewerFileVersion(currentChangeData, ChangeVersionInitiator.SIMPLE_MODE);
	}

	/**
	 * useLocker is false when the caller, such as updateToolbar, already holds the lock itself.
	 */
	private boolean chooseSelectedItem(DiffViewerDisplayMode diffViewerDisplayMode, boolean useLocker)
	{
		if (useLocker)
			lockValueChangeEvent();

		boolean result = false;
		try
		{
			// A null mode clears every selection and still reports success.
			if (diffViewerDisplayMode == null)
			{
				resetSelectedItems();
				result = true;
			}
			else
			{
				ToolToggleButton toolToggleButton = getButton(diffViewerDisplayMode.getValue());
				if (toolToggleButton != null)
				{
					// Passing true for the second argument fires the value-change event, but the
					// lock held around this call keeps onToggleButtonValueChange from acting on
					// it.
					toolToggleButton.setValue(true, true);
					result = true;
				}
			}
		}
		finally
		{
			if (useLocker)
				unlockValueChangeEvent();
		}
		// False only when no button is registered for the given mode.
		return result;
	}

	/**
	 * This public entry always takes the lock, so a selection made from outside never triggers a
	 * version change.
	 */
	public boolean chooseSelectedItem(DiffViewerDisplayMode diffViewerDisplayMode)
	{
		return chooseSelectedItem(diffViewerDisplayMode, true);
	}

	public void updateToolbar(IFileChangeInformation fileChangeInformation)
	{
		// The lock is taken before the data is stored, so the default selection made below does
		// not feed back into a version change.
		lockValueChangeEvent();
		try
		{
			this.fileChangeInformation = fileChangeInformation;

			// Requires default change data to be present, because its display mode is read
			// directly.
			IFileChangeData defaultChangedData = fileChangeInformation.getDefaultChangedData();
			DiffViewerDisplayMode diffViewerDisplayMode = defaultChangedData.getDiffViewerDisplayMode();
			chooseSelectedItem(diffViewerDisplayMode, false);
		}
		finally
		{
			unlockValueChangeEvent();
		}
	}
}
