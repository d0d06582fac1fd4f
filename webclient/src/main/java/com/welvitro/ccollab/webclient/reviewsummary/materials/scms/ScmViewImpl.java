/*
 * UiBinder widget for one SCM section: a titled section, a "view as" toggle, and a panel of
 * changelist views. The toggle is pressed in diff mode and released in overlay mode; a click
 * passes the new mode to the presenter. Changelist views are inserted at the top of the panel.
 * Views created before a debug id is set are held in a map and get their ids once onEnsureDebugId
 * runs.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.scms;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.ChangelistViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.materials.changelists.IChangelistView;

import java.util.Map;
import java.util.Set;

public class ScmViewImpl extends Composite implements IScmView
{
	private static ScmViewImplUiBinder uiBinder = GWT.create(ScmViewImplUiBinder.class);

	interface ScmViewImplUiBinder extends UiBinder<Widget, ScmViewImpl>
	{
	}

	interface Style extends CssResource
	{
		String changelist();
	}

	@UiField
	Style style;

	@UiField
	ToolToggleButton viewAsSwitch;
	@UiField
	FlowPanel changelistsFlowPanel;

	@UiField
	Section mainSection;

	private ScmPresenter presenter;
	/**
	 * Holds only views that are waiting for a debug id; it is emptied once the id is known.
	 */
	private Map<IChangelistView, Set<Integer>> changelistViewDebugIds = Maps.newHashMap();
	/**
	 * Null until onEnsureDebugId runs; after that, new changelist views get their id as soon as
	 * they are inserted.
	 */
	private String debugId;

	public ScmViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));
	}

	private static String getChangelistDebugId(String debugId, Set<Integer> ids)
	{
		// Example: base "scm" and ids {5,9} give "scm.changelist-5-9", with ids joined in the
		// set's iteration order.
		return debugId + ".changelist-" + Joiner.on("-").join(ids);
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		mainSection.ensureDebugId(baseID + ".mainSection");
		viewAsSwitch.ensureDebugId(baseID + ".viewAs");
		changelistsFlowPanel.ensureDebugId(baseID + ".changelists");

		for (Map.Entry<IChangelistView, Set<Integer>> entry : changelistViewDebugIds.entrySet())
		{
			entry.getKey().asWidget().ensureDebugId(getChangelistDebugId(baseID, entry.getValue()));
		}
		// Every pending view now has its id, and later inserts use debugId directly.
		changelistViewDebugIds.clear();

		debugId = baseID;
	}

	@Override
	public void setPresenter(ScmPresenter presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public void setScmTitle(String title)
	{
		mainSection.setText(title);
	}

	@Override
	public void setOverlay(boolean overlay)
	{
		// A pressed toggle means diff mode, hence the negation.
		viewAsSwitch.setDown(!overlay);
	}

	@Override
	public IChangelistView insertChangelist(Set<Integer> ids)
	{
		final ChangelistViewImpl changelistView = new ChangelistViewImpl();
		changelistView.addStyleName(style.changelist());

		// Index 0 puts each new changelist first; the presenter reverses batches to keep model
		// order.
		changelistsFlowPanel.insert(changelistView, 0);

		if (debugId != null)
		{
			changelistView.ensureDebugId(getChangelistDebugId(debugId, ids));
		}
		else
		{
			changelistViewDebugIds.put(changelistView, ids);
		}

		return changelistView;
	}

	@Override
	public void removeChangelist(IChangelistView changelistView)
	{
		changelistsFlowPanel.remove(changelistView);
		// Also drops the view from the pending map so an unattached view isn't given an id later.
		changelistViewDebugIds.remove(changelistView);
	}

	@UiHandler("viewAsSwitch")
	void onViewAsSwitchClick(ClickEvent event)
	{
		// Reads the toggle's state after the click has flipped it, so a released toggle turns
		// overlay on.
		presenter.setOverlay(!viewAsSwitch.isDown());
	}

	@Override
	public void setOverlayToggleEnabled(boolean enabled)
	{
		viewAsSwitch.setEnabled(enabled);
		// An empty tooltip when enabled clears the explanation left from a disabled state.
		viewAsSwitch.setTitle(enabled ? "" : "Has no effect for less than 2 changelists");
	}
}
