/*
 * A sortable grid editor for the parts of one theme element group. Construction builds the grid
 * and its list-backed data provider, defines title, value and description columns, then loads the
 * parts for the element type and sorts them by title. Titles and descriptions are looked up from
 * the theme's part info, while the value column writes edits into the part object and raises the
 * modified flag. Within this class the flag is only cleared through setModified.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.view.client.ListDataProvider;
import com.welvitro.ccollab.datamodel.themes.IWebUIBaseParts;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.WebUIThemeElementType;
import com.welvitro.ccollab.webclient.common.DataGridResource;
import com.welvitro.ccollab.webclient.common.StyledTextInputCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PartsEditor extends Composite {
	
	private final IWebUITheme theme;
	private final WebUIThemeElementType elementType;
	private DataGrid<IWebUIThemePart> dataGrid;
	private ListDataProvider<IWebUIThemePart> dataProviderList;
	private ColumnSortEvent.ListHandler<IWebUIThemePart> columnSortHandler;
	/**
	 * Raised by any value edit; WebUIThemeActivity reads it to detect unsaved changes and resets
	 * it through setModified.
	 */
	private boolean isModified = false;
	
	PartsEditor(IWebUITheme theme, WebUIThemeElementType elementType) {
		this.theme = theme;
		this.elementType = elementType;
		initDataGrid();
		createDataGridColumns();
	    // Must follow createDataGridColumns, because it fires a sort event that relies on the
	    // title column already being pushed into the sort list.
	    registerParts();
		initWidget(dataGrid);
	}
	
	private void initDataGrid() {
	    DataGridResource.INSTANCE.dataGridStyle().ensureInjected();	    
	    // Page size equals the current part count so all parts fit on one page; with 12 parts the
	    // grid shows rows 0 to 11 without paging.
	    dataGrid = new DataGrid<IWebUIThemePart>(getWebUIThemeParts().size(), DataGridResource.INSTANCE);
		dataProviderList = new ListDataProvider<IWebUIThemePart>();
		dataProviderList.addDataDisplay(dataGrid);
		// The sort handler sorts the provider's list in place, which is why registerParts rebinds
		// it after replacing that list.
		columnSortHandler = new ColumnSortEvent.ListHandler<IWebUIThemePart>(dataProviderList.getList());
		dataGrid.addColumnSortHandler(columnSortHandler);
	}
	
	private void createDataGridColumns() {
		TextColumn<IWebUIThemePart> titleColumn = new TextColumn<IWebUIThemePart>() {
			@Override
			public String getValue(IWebUIThemePart themePart) {
				// Precondition: the theme returns part info for every part shown in the grid.
				IWebUIThemePartInfo partInfo = theme.getPartInfo(themePart);
				return partInfo.getTitle();
			}
		};
		dataGrid.addColumn(titleColumn, "TITLE");
		dataGrid.setColumnWidth(titleColumn, 300, Style.Unit.PX);
		titleColumn.setSortable(true);
		columnSortHandler.setComparator(titleColumn, new Comparator<IWebUIThemePart>() {
			@Override
			public int compare(IWebUIThemePart webUIThemePart1, IWebUIThemePart webUIThemePart2) {
				String webUIThemePart1Title = theme.getPartInfo(webUIThemePart1).getTitle();
				String webUIThemePart2Title = theme.getPartInfo(webUIThemePart2).getTitle();
				// Plain String compareTo, so sorting is case-sensitive: "Zeta" sorts before
				// "alpha" because 'Z' is below 'a'.
				return webUIThemePart1Title.compareTo(webUIThemePart2Title);
			}
		});		
		
		// Editable cell whose edits reach the part through the field updater set below.
		Column<IWebUIThemePart, String> valueColumn = new Column<IWebUIThemePart, String>(new StyledTextInputCell()) {
			@Override
			public String getValue(IWebUIThemePart themePart) {
				return themePart.getValue();					
			}
		};
		dataGrid.addColumn(valueColumn, "VALUE");
		valueColumn.setFieldUpdater(new FieldUpdater<IWebUIThemePart, String>() {
			@Override
		    public void update(int index, IWebUIThemePart themePart, String value) {
				// Writes the edit into the part and raises the flag that isWebUIThemeModified
				// checks.
				themePart.setValue(value);
				setModified(true);
		    }
	    });		
		dataGrid.setColumnWidth(valueColumn, 175, Style.Unit.PX);
		
		TextColumn<IWebUIThemePart> descriptionColumn = new TextColumn<IWebUIThemePart>() {
			@Override
			public String getValue(IWebUIThemePart themePart) {
				IWebUIThemePartInfo partInfo = theme.getPartInfo(themePart);
				return partInfo.getDescription();
			}
		};
		descriptionColumn.setSortable(false);
		dataGrid.addColumn(descriptionColumn, "DESCRIPTION");
		// A percentage width next to the fixed 300px and 175px columns lets the description take
		// the remaining width.
		dataGrid.setColumnWidth(descriptionColumn, 100, Style.Unit.PCT);
		// Pushing the title column makes it the initial ascending sort column, which the event
		// fired in registerParts then applies.
		dataGrid.getColumnSortList().push(titleColumn);
	}
	
	private void registerParts() {
		List<IWebUIThemePart> webUIThemeParts = getWebUIThemeParts();		
		// Replacing the list gives the provider a new backing list, so the sort handler must be
		// pointed at getList() again afterwards.
		dataProviderList.setList(webUIThemeParts);
		// true marks the count as exact, so the grid does not expect further rows.
		dataGrid.setRowCount(webUIThemeParts.size(), true);
		columnSortHandler.setList(dataProviderList.getList());
		// Sorts the freshly loaded parts by title at once, without waiting for a header click.
		ColumnSortEvent.fire(dataGrid, dataGrid.getColumnSortList());
	}
	
	private List<IWebUIThemePart> getWebUIThemeParts() {
		List<IWebUIThemePart> webUIThemeParts = new ArrayList<IWebUIThemePart>();
		
		IWebUITheme theme = getTheme();
		IWebUIBaseParts baseParts = null;
		
		// A type without a case here, such as UNDEFINED, leaves baseParts null and yields an empty
		// list.
		switch (elementType) {
			case SYSTEM:
				baseParts = theme.getSystemParts();
				break;
			case WINDOW: 
				baseParts = theme.getWindowParts();
				break;
			case CONTROL:
				baseParts = theme.getControlParts();
				break;
			case SECTION:
				baseParts = theme.getSectionParts();
				break;
			case CHAT:
				baseParts = theme.getChatParts();
				break;
			case HYPERLINK:
				baseParts = theme.getLinkParts();
				break;
			case GRID:
				baseParts = theme.getGridParts();
				break;
			case PHASE_DIAGRAM:
				baseParts = theme.getPhaseDiagramParts();
				break;
			case TOOLBAR:
				baseParts = theme.getToolbarParts();
				break;
			case BUTTON:
				baseParts = theme.getButtonParts();
				break;
			case HIGHLIGHTING:
				baseParts = theme.getHighlightingParts();
				break;
		}
		
		if (baseParts != null) {
			// Copies the part references into a new list, so sorting in the grid reorders this
			// copy and not the theme's own part collection.
			for (IWebUIThemePart part : baseParts.enumParts()) {
				webUIThemeParts.add(part);
			}
		}
		
		return webUIThemeParts;
	}
	
	protected IWebUITheme getTheme() {
		return theme;
	}
	
	/**
	 * WebUIThemeView calls this when this editor's tab is selected, so the grid is rendered again
	 * once visible.
	 */
	public void redraw() {
		dataGrid.redraw();
	}
	
	public boolean isModified() {
		return isModified;
	}
	
	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}
	
	/**
	 * Serves as the tab label, taken from the element type's name.
	 */
	public String getTitle() {
		return elementType.getName();
	}	
}
