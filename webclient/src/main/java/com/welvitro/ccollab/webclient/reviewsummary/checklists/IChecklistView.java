/*
 * Declares what the checklist presenter can do with its tabbed view: create, remove and look up
 * the per-checklist read tables and edit grids, build status image HTML, and update progress
 * counts, tab status and permissions. Tab indexes passed to these methods are positions in the tab
 * panel.
 */
package com.welvitro.ccollab.webclient.reviewsummary.checklists;

import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.add.IAddChecklistsView;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldTargetTabbedView;

import java.util.List;

public interface IChecklistView extends IFieldTargetTabbedView, IsWidget, com.google.gwt.user.client.ui.HasVisibility
{

	/**
	 * Returns the same markup that fillStatusSafeHtmlbuilder appends, packed as one SafeHtml.
	 */
	SafeHtml getStatusHTML(boolean checklistItemStatus, String title);

	void fillStatusSafeHtmlbuilder(SafeHtmlBuilder sb, boolean checklistItemStatus, String title);

	CellTable getTableForRead(int tabIndex);

	/**
	 * Adds a tab and returns its read-only table, which the caller fills with columns and rows.
	 */
	public CellTable createTab(Integer checklistId, String checklistName, boolean closable, boolean mandatory, int checkedItems, int totalItems);

	StyledGrid getTableForEdit(int tabIndex);

	List<CellTable> getTablesForRead();

	/**
	 * The implementation also selects the first tab, if one exists, and updates done button
	 * visibility.
	 */
	void setPresenter(final ChecklistActivity presenter);

	void setProgressCounts(int selected, int total);

	void setRowTitle(int checklistIndex, int row, String title);

	@Override
	void setWhyNotAllowedToModifyIgnoreCompleted(String whyNot);

	void setWhyNotAllowedToModify(String whyNot);

	TabLayoutPanel getTabPanel();

	IAddChecklistsView getAddView();

	void onStop();

	void removeTab(int tabIndex);

	void refreshDoneButtonVisibility();

	void refreshTabStatus(int tabIndex, int checkedItems, int totalItems);

	/**
	 * The implementation resizes the panel to the visible table of that tab; -1 or an unknown
	 * index is ignored.
	 */
	void refreshTabPanelHeight(int tabIndex);

	/**
	 * Declares the checked and unchecked CSS class names as a CssResource.
	 */
	public interface IStyle extends CssResource
	{
		String checked();
		String unchecked();
	}

}
