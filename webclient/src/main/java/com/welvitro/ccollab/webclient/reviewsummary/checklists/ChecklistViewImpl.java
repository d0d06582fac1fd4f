/*
 * Shows a review's checklists as tabs, each with a read-only cell table and a hidden edit grid
 * that swap visibility when edit mode changes. createTab appends one entry to each of four
 * parallel lists in the same order as the tab panel, so index i in every list means tab i;
 * removeTab and onStop must keep them aligned. Layout fixes run deferred through the scheduler:
 * the tab panel height follows the visible table of the selected tab, and the tab strip becomes
 * horizontally scrollable when its tabs are wider than the window.
 */
package com.welvitro.ccollab.webclient.reviewsummary.checklists;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.add.AddChecklistsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldTargetTabbedViewImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

public class ChecklistViewImpl extends FieldTargetTabbedViewImpl implements IChecklistView {

	static final String CHECKED_ICON = "icon_uncheck_16px.png";
	static final String UNCHECKED_ICON = "icon_check_16px.png";

	interface Images extends ClientBundle
	{
		@Source("icon_check_16px.png")
		ImageResource check();

		@Source("icon_uncheck_16px.png")
		ImageResource uncheck();
	}

	private static final Images IMAGES = GWT.create( Images.class );
	private static final String CHECKED_STATUS_TEXT = "Checked";
	private static final String UNCHECKED_STATUS_TEXT = "Unchecked";

	interface ChecklistViewImplUiBinder extends UiBinder<Widget, ChecklistViewImpl> {
	}

	private static ChecklistViewImplUiBinder uiBinder = GWT.create(ChecklistViewImplUiBinder.class);


	/**
	 * Set in setPresenter; setEditable checks it for null because it can be called before a
	 * presenter exists.
	 */
	private ChecklistActivity presenter;

	@UiField
	Section container;
	@UiField Button editButton;
	@UiField Button doneButton;
	@UiField InlineLabel checklistProgress;
	@UiField AddChecklistsViewImpl addView;
	@UiField TabLayoutPanel tabPanel;

	/**
	 * Parallel to tablesForRead, closableElements, statusElements and the tab panel's tabs, all
	 * indexed by tab position.
	 */
	private final List<StyledGrid> tablesForEdit = new ArrayList<>();
	private final List<CellTable> tablesForRead = new ArrayList<>();
	public List<InlineHTML> closableElements = new ArrayList<>();
	public List<InlineHTML> statusElements = new ArrayList<>();

	private ChecklistViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));

		// Before a tab is shown, the panel height is fitted to that tab's table; the strip scroll
		// is also recomputed when the first tab is chosen.
		tabPanel.addBeforeSelectionHandler(event ->
		{
			refreshTabPanelHeight(event.getItem());
			if (event.getItem() == 0)
			{
				refreshTabPaneScroll();
			}
		});

		Window.addResizeHandler(event ->
		{
			refreshTabPaneScroll();
		});

		// Reopening the section recomputes height and scroll, since the measured sizes can be zero
		// while it is closed.
		container.addOpenHandler(event ->
		{
			refreshTabPanelHeight(tabPanel.getSelectedIndex());
			refreshTabPaneScroll();
		});
	}

	@Override
	public AddChecklistsViewImpl getAddView()
	{
		return addView;
	}

	private void refreshTabPaneScroll()
	{

		// Deferred so that sizes are measured after the browser has laid out the current changes.
		Scheduler.get().scheduleDeferred( () ->
		{
			double totalTabWidth = 0;
			// Child 1 of the tab panel element is taken as the container of the tab strip, and its
			// child 0 as the strip holding the tab headers.
			final Element tabLayoutPanelTabsContainer = ((Element)tabPanel.getElement().getChild(1));
			final Element tabLayoutPanelTabs = (Element)tabLayoutPanelTabsContainer.getChild(0);
			//On root level
			tabLayoutPanelTabs.getStyle().setWidth(Window.getClientWidth(), Style.Unit.PX);
			// The strip is first widened to the window so the tabs lay out on one line. Each tab's
			// width plus 15 px is summed: three tabs of 100 px give 345 px. With a 360 px window,
			// 345 + 20 = 365 exceeds 360, so scrolling is turned on.
			final NodeList<Node> nodeList = tabLayoutPanelTabs.getChildNodes();
			for(int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.getItem(i);
				//extra pixel for "paddings"
				totalTabWidth = totalTabWidth + ((Element)node).getClientWidth() + 15;
			}

			// Overflow is cleared first so a strip that now fits loses the scrollbar it got
			// earlier.
			tabLayoutPanelTabsContainer.getStyle().clearOverflowX();
			tabLayoutPanelTabs.getStyle().setWidth(totalTabWidth, Style.Unit.PX);

			if (totalTabWidth + 20 > Window.getClientWidth())
			{
				tabLayoutPanelTabsContainer.getStyle().setOverflowX(Style.Overflow.SCROLL);
			}

		} );



	}

	@Override
	public void refreshTabPanelHeight(final int tabIndex)
	{
		Scheduler.get().scheduleDeferred( () ->
		{
			// Returns for -1 (no selection) or an index past either list, so the lambda never
			// indexes a tab that is missing.
			if (tabIndex == -1 || tabIndex >= getTablesForEdit().size() || tabIndex >= getTablesForRead().size())
			{
				return;
			}

			//If edit mode when edit grid is visible
			final Element element = getTablesForEdit().get(tabIndex).isVisible() ? getTablesForEdit().get(tabIndex).getElement() : getTablesForRead().get(tabIndex).getElement();
			final int elementHeight = WebClientUtils.getElementFullHeight(element);

			if (elementHeight == 0)
			{
				return;
			}
			//Add 50 pixel to include all tabs and the paddings
			final int height = elementHeight + 50;
			tabPanel.setHeight(height + "px");
		} );
	}

	@Override
	public void fillStatusSafeHtmlbuilder(SafeHtmlBuilder sb, boolean checklistItemStatus, String title)
	{
		// Builds an outer div holding the status image and, when a title is given, the title
		// sanitized with SimpleHtmlSanitizer in its own div. The checklistTitleImg class goes on
		// the image div only when a title follows.
		final ImageResource resource = checklistItemStatus ? IMAGES.check() : IMAGES.uncheck();
		final String altText = checklistItemStatus ? CHECKED_STATUS_TEXT : UNCHECKED_STATUS_TEXT;
		final AbstractImagePrototype image = AbstractImagePrototype.create(resource);
		sb.appendHtmlConstant("<div>");
		sb.appendHtmlConstant("<div class='floatLeft  " + (title != null ? "checklistTitleImg" : "") + "'>");
		sb.append(WebClientUtils.getImgHtml(image, null, altText));
		sb.appendHtmlConstant("</div>");
		if (title != null)
		{
			sb.appendHtmlConstant("<div class='checklistTitle'>");
			sb.append(SimpleHtmlSanitizer.sanitizeHtml(title));
			sb.appendHtmlConstant("</div>");
		}
		sb.appendHtmlConstant("</div>");
	}

	@Override
	public SafeHtml getStatusHTML(boolean checklistItemStatus, String title)
	{
		final SafeHtmlBuilder sb = new SafeHtmlBuilder();
		fillStatusSafeHtmlbuilder(sb, checklistItemStatus, title);
		return sb.toSafeHtml();
	}

	@Override
	public void setRowTitle(int checklistIndex,int row, String title)
	{
		// Sets the tooltip of one row in the read table of the checklist at that tab index.
		getTableForRead(checklistIndex).getRowElement(row).setTitle(title);
	}

	@Override
	protected void onEnsureDebugId(String baseID)	{
		super.onEnsureDebugId(baseID);
		checklistProgress.ensureDebugId(baseID+".checklistProgress");
		editButton.ensureDebugId(baseID+".editButton");
	}

	@Override
	protected Section getContainer()
	{
		return container;
	}

	@Override
	public List<StyledGrid> getTablesForEdit()
	{
		return tablesForEdit;
	}

	@Override
	public List<CellTable> getTablesForRead()
	{
		return tablesForRead;
	}

	@Override
	protected Button getEditButton()
	{
		return editButton;
	}

	@Override
	protected String getEditButtonTitle()
	{
		return "Edit custom fields";
	}

	@Override
	protected List<Button> getDoneButtons()
	{
		// Both the add view's done button and this view's own done button end edit mode.
		return Arrays.asList(addView.getDoneButton(), doneButton);
	}

	@Override
	public TabLayoutPanel getTabPanel()
	{
		return tabPanel;
	}

	@Override
	public void setPresenter(final ChecklistActivity presenter)
	{
		super.setPresenter(presenter);
		this.presenter = presenter;
		//Select first tab
		if (tabPanel.getWidgetCount() > 0)
		{
			tabPanel.selectTab(0);
		}
		refreshDoneButtonVisibility();

	}

	@Override
	public void refreshDoneButtonVisibility()
	{
		// This view's done button is hidden while the add view is shown, so only the add view's
		// done button is offered.
		doneButton.setVisible(!addView.isVisible());
	}

	@Override
	public void setProgressCounts(int selected, int total)
	{
		checklistProgress.setText(selected + " / " + total);
	}

	@Override
	public CellTable getTableForRead(int tabIndex)
	{
		return tablesForRead.get(tabIndex);
	}

	@Override
	public StyledGrid getTableForEdit(int tabIndex)
	{

		return tablesForEdit.get(tabIndex);
	}

	@Override
	public CellTable createTab(final Integer checklistId, String title, boolean closable, boolean mandatory, int checkedItems, int totalItems)
	{
		// A page size of Integer.MAX_VALUE keeps every checklist item on one page.
		final CellTable tableForRead = new CellTable(Integer.MAX_VALUE);
		tableForRead.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
		tableForRead.setSkipRowHoverCheck(true);
		tableForRead.setWidth("100%");
		tableForRead.setTableLayoutFixed(true);
		tablesForRead.add(tableForRead);

		final StyledGrid tableForEdit = new StyledGrid();
		tableForEdit.setWidth("100%");
		tableForEdit.setVisible(false);

		tablesForEdit.add(tableForEdit);
		final FlowPanel panel = new FlowPanel();

		panel.add(tableForRead);
		panel.add(tableForEdit);

		final HTMLPanel horizontalPanel = new HTMLPanel("");

		final InlineLabel label = new InlineLabel(title);

		if (mandatory)
		{
			final InlineHTML manadatoryhtml = new InlineHTML();

			manadatoryhtml.setHTML("<i class='fa fa-asterisk' title='Mandatory checklist'></i>");
			horizontalPanel.add(manadatoryhtml);
			label.getElement().getStyle().setPaddingLeft(3, Style.Unit.PX);
		}
		horizontalPanel.add(label);

		final InlineHTML statusHtml = new InlineHTML();
		statusHtml.getElement().getStyle().setPaddingLeft(3, Style.Unit.PX);
		// Kept in statusElements so refreshTabStatus can later rewrite the count for this tab.
		statusHtml.setHTML("<span title='Number of checked items from total items'>(" + checkedItems + "/" + totalItems + ")</span>");
		horizontalPanel.add(statusHtml);
		statusElements.add(statusHtml);


		final InlineHTML html = new InlineHTML();
		html.getElement().getStyle().setPaddingLeft(3, Style.Unit.PX);
		html.setHTML("<i class=\"fad fa-times-circle\"></i>");
		// The click passes the checklist id, not the tab index, because indexes shift when other
		// tabs are removed.
		html.addClickHandler(event -> presenter.removeButtonClicked(checklistId));
		horizontalPanel.add(html);
		closableElements.add(html);
		html.setVisible(closable);

		tabPanel.add(panel, horizontalPanel);
		return tableForRead;
	}

	@Override
	public void removeTab(int tabIndex)
	{
		final CellTable<IChecklistItem> tableForRead = tablesForRead.get(tabIndex);
		// Removes column 0 once per column, emptying the read table before it is discarded.
		IntStream.rangeClosed(1, tableForRead.getColumnCount()).forEach(i -> tableForRead.removeColumn(0));
		// The same index is removed from the panel and from all four lists to keep them aligned.
		tabPanel.remove(tabIndex);
		tablesForRead.remove(tabIndex);
		tablesForEdit.remove(tabIndex);
		closableElements.remove(tabIndex);
		statusElements.remove(tabIndex);
	}

	@Override
	public void setEditable(boolean editEnabled, boolean clickEditButton)
	{
		if (presenter != null)
		{
			presenter.setEditMode(editEnabled);
		}
		// While editing, read tables are hidden and edit grids shown; otherwise the reverse.
		tablesForRead.forEach( tableForRead -> tableForRead.setVisible(!editEnabled));
		tablesForEdit.forEach( tableForEdit -> tableForEdit.setVisible(!!editEnabled));

		super.setEditable(editEnabled, clickEditButton);
		// The height is recomputed because the visible table of the selected tab has changed.
		refreshTabPanelHeight(tabPanel.getSelectedIndex());
	}

	@Override
	public void setWhyNotAllowedToModifyIgnoreCompleted(String whyNot)
	{
		// A null or empty reason enables editing; any other text forces read mode, disables the
		// edit button and shows the reason as its tooltip.
		final boolean enabled = Strings.isNullOrEmpty(whyNot);
		if (!enabled)
		{
			setEditable(false, false);
		}
		editButton.setEnabled(enabled);
		editButton.setTitle(enabled ? "" : whyNot);
	}

	@Override
	public void setWhyNotAllowedToModify(String whyNot)
	{
		addView.setWhyNotAllowedToModify(whyNot);
		// Close icons are shown only when more than one tab exists and the reason is null, so the
		// last checklist cannot be closed. This overrides the closable flag given to createTab.
		closableElements.forEach( element -> element.setVisible(closableElements.size() > 1 && (whyNot == null)));
	}

	@Override
	public void refreshInvalidTabs(List<Integer> invalidTabIndexes)
	{
		// Each tab header gets invalidChecklistTab when its index is listed and loses it
		// otherwise; an empty list clears every tab.
		for(int tabIndex = 0; tabIndex < tabPanel.getWidgetCount(); tabIndex++)
		{
			final Widget tab = tabPanel.getTabWidget(tabIndex);
			if (invalidTabIndexes.contains(tabIndex))
			{
				tab.getElement().addClassName("invalidChecklistTab");
			}
			else
			{
				tab.getElement().removeClassName("invalidChecklistTab");
			}
		}
	}

	@Override
	public void refreshTabStatus(int tabIndex, int checkedItems, int totalItems)
	{
		final InlineHTML statusHtml = statusElements.get(tabIndex);
		// For example, 2 checked of 5 gives "(2/5)".
		statusHtml.setHTML("(" + checkedItems + "/" + totalItems + ")");
	}

	@Override
	public void onStop()
	{
		// Empties the columns of each read table, then clears the panel and all lists and resets
		// the progress text to "0 / 0" before hiding the view.
		for(int tabIndex = 0; tabIndex < tabPanel.getWidgetCount(); tabIndex++)
		{
			final CellTable<IChecklistItem> tableForRead = tablesForRead.get(tabIndex);
			IntStream.rangeClosed(1, tableForRead.getColumnCount()).forEach(i -> tableForRead.removeColumn(0));
		}
		tabPanel.clear();
		tablesForRead.clear();
		tablesForEdit.clear();
		closableElements.clear();
		statusElements.clear();

		checklistProgress.setText("0 / 0");
	    setVisible(false);
	}
}
