/*
 * Keeps one flow panel for the whole view and a map from each group title to that group's panel.
 * addOption finds or creates the group, and clear empties both, so the next option starts a fresh
 * group.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the option groups one below the other, each under its title, in the order they were first
 * used.
 */
class FileOptionsViewImpl extends Composite implements IFileOptionsView
{
	private final FlowPanel panel = new FlowPanel();
	/**
	 * The map is only used to look up groups by title; the order on screen comes from the add
	 * calls.
	 */
	private final Map<String, FlowPanel> groups = new LinkedHashMap<String, FlowPanel>();

	FileOptionsViewImpl()
	{
		initWidget(panel);
		ensureDebugId("fileOptions");
	}

	@Override
	public void addOption(String groupTitle, IsWidget option)
	{
		FlowPanel group = groups.get(groupTitle);
		if (group == null)
		{
			Label title = new Label(groupTitle);
			title.addStyleName("fileOptionsGroupTitle");
			panel.add(title);
			group = new FlowPanel();
			group.addStyleName("fileOptionsGroup");
			panel.add(group);
			groups.put(groupTitle, group);
		}
		// One option a line.
		FlowPanel line = new FlowPanel();
		line.add(option);
		group.add(line);
	}

	@Override
	public void clear()
	{
		panel.clear();
		// Both must be cleared together. A map entry left behind would point to a group panel no
		// longer shown, and new options added to it would not appear.
		groups.clear();
	}
}
