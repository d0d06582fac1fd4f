/*
 * Drives the diff viewer's mode toolbar: two toggle buttons pick side-by-side or over-under
 * orientation through the base toolbar's button grouping, and a third button chooses whether the
 * "after" content is shown on the left. A user click saves the choice to local settings under a
 * string key and asks the review file activity to redraw the diff viewer. The setters lock
 * value-change handling while they change button state, and the handlers return early while
 * locked, so restoring state neither writes settings nor redraws. addButtons must run before
 * initButtons or ensureDebugId; settings and activity may be null, which skips those steps.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.common.BaseToolbarController;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileActivity;

public class DiffViewerModeToolbarController extends BaseToolbarController<DiffOrientation> implements IDiffViewerAppearance
{
	/**
	 * Settings key for the display order; its stored values are AFTER_ON_LEFT and AFTER_ON_RIGHT.
	 */
	public static final String DISPLAY_ORDER = "DISPLAY_ORDER";
	public static final String AFTER_ON_LEFT = "after_on_left";
	private static final String AFTER_ON_RIGHT = "after_on_right";
	/**
	 * Settings key for the orientation; its stored values are OVER_UNDER and SIDE_BY_SIDE.
	 */
	public static final String ORIENTATION = "ORIENTATION";
	public static final String OVER_UNDER = "over_under";
	private static final String SIDE_BY_SIDE = "side_by_side";

	private ILocalSettings localSettings;
	private ReviewFileActivity reviewFileActivity;
	private ToolToggleButton sideBySideButton;
	private ToolToggleButton overUnderButton;
	private ToolToggleButton displayOrderButton;

	public void setLocalSettings(final ILocalSettings localSettings)
	{
		this.localSettings = localSettings;
	}

	/**
	 * Must be called before initButtons and ensureDebugId, which dereference these fields and
	 * would throw NullPointerException on null buttons.
	 */
	public void addButtons(ToolToggleButton side_by_side, ToolToggleButton over_under, ToolToggleButton display_order)
	{
		this.sideBySideButton = side_by_side;
		this.overUnderButton = over_under;
		this.displayOrderButton = display_order;
	}

	@Override
	public void ensureDebugId(final String baseID)
	{
		sideBySideButton.ensureDebugId(baseID + ".sideBySideButton");
		overUnderButton.ensureDebugId(baseID + ".overUnderButton");
		displayOrderButton.ensureDebugId(baseID + ".displayOrderButton");
	}

	protected void initButtons()
	{
		// Registering each button under a DiffOrientation id lets getEventType and
		// getPressedButtonId map a button back to its orientation.
		addButton(DiffOrientation.SIDE_BY_SIDE, sideBySideButton);
		addButton(DiffOrientation.OVER_UNDER, overUnderButton);
		displayOrderButton.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(final ClickEvent event)
			{
				// Returns early during a programmatic change, so only real user clicks are saved
				// and redrawn.
				if (isValueChangeLocked())
				{
					return;
				}
				if (localSettings != null)
				{
					// A pressed button means the "after" side is on the left; a released one is
					// saved as after_on_right.
					final String value = displayOrderButton.isDown() ? AFTER_ON_LEFT : AFTER_ON_RIGHT;
					localSettings.save(DISPLAY_ORDER, value);
				}
				if (reviewFileActivity != null)
				{
					reviewFileActivity.updateDiffViewer();
				}
			}
		});
		// Sets the default orientation through the locked setter, so initialising saves nothing
		// and triggers no redraw.
		setDiffOrientation(DiffOrientation.SIDE_BY_SIDE);
	}

	@Override
	protected void onToggleButtonValueChange(final ValueChangeEvent<Boolean> event)
	{
		if (isValueChangeLocked())
		{
			return;
		}
		if (localSettings != null)
		{
			final DiffOrientation diffOrientation = super.getEventType(event);
			// Anything other than OVER_UNDER, including a null orientation, is saved as
			// side_by_side.
			String value = diffOrientation == DiffOrientation.OVER_UNDER ? OVER_UNDER : SIDE_BY_SIDE;
			localSettings.save(ORIENTATION, value);
		}
		if (reviewFileActivity != null)
		{
			reviewFileActivity.updateDiffViewer();
		}
	}

	public void setReviewFileActivity(final ReviewFileActivity reviewFileActivity)
	{
		this.reviewFileActivity = reviewFileActivity;
	}

	public DiffOrientation getDiffOrientation()
	{
		return getPressedButtonId();
	}

	public void setDiffOrientation(DiffOrientation orientation)
	{
		lockValueChangeEvent();
		try
		{
			ToolToggleButton orientationButton = getButton(orientation);
			// Passing true as the second argument fires value-change events; the lock held here
			// makes onToggleButtonValueChange return before saving or redrawing.
			orientationButton.setValue(true, true);
		}
		finally
		{
			// In a finally block, so the lock is released even if getButton yields no button and
			// setValue throws.
			unlockValueChangeEvent();
		}
	}

	@Override
	public DisplayOrder getDisplayOrder()
	{
		DisplayOrder ordering = DisplayOrder.AFTER_ON_RIGHT;

		DiffOrientation orientation = getDiffOrientation();
		// Over-under always reports AFTER_ON_RIGHT: with the button down and OVER_UNDER pressed
		// the result stays AFTER_ON_RIGHT, while down with SIDE_BY_SIDE gives AFTER_ON_LEFT.
		if (displayOrderButton.isDown() && orientation != DiffOrientation.OVER_UNDER)
			ordering = DisplayOrder.AFTER_ON_LEFT;
		return ordering;
	}

	@Override
	public void setDisplayOrder(final DisplayOrder displayOrder)
	{
		lockValueChangeEvent();
		try
		{
			displayOrderButton.setDown(displayOrder == DisplayOrder.AFTER_ON_LEFT);
		}
		finally
		{
			unlockValueChangeEvent();
		}
	}

	@Override
	public void setDiffHeaderType(IReviewFileView.DiffHeaderType diffHeaderType)
	{
		// The display order button can be used only when the diff header type is SIDE_BY_SIDE and
		// is disabled for every other type.
		displayOrderButton.setEnabled(diffHeaderType == IReviewFileView.DiffHeaderType.SIDE_BY_SIDE);
	}

	@Override
	public void enableOrientation(final boolean enableOrientation)
	{
		// Hides both orientation buttons rather than disabling them, so they take no space when
		// orientation is turned off.
		sideBySideButton.setVisible(enableOrientation);
		overUnderButton.setVisible(enableOrientation);
	}
}
