/*
 * Shows file-change rows as a single-selection table inside a focusable panel, serving as a
 * combo-box list whose committed value is kept apart from the highlighted row. Callers set the
 * columns with initializeColumns and the rows with setAcceptableValues, which also clears the
 * value. Hovering only moves the selection model's highlight. A click, Enter on the highlighted
 * row, or Up/Down navigation commits a row through setValue, which syncs the highlight and fires a
 * ValueChangeEvent when the value changes. The key handler is registered on this widget, so the
 * focus panel must hold focus for keys to work.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader.tablecombobox;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.SingleSelectionModel;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.custominput.IKeyboardNavigateDirectionVisitor;
import com.welvitro.ccollab.webclient.common.custominput.KeyboardNavigateDirection;
import com.welvitro.ccollab.webclient.reviewfile.fileHeader.FileHeaderUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CommitsTableList extends Composite implements IsWidget, HasConstrainedValue<IFileChangeData> {

    /**
     * Combines GWT's default cell-table CSS with commits-table-list.css; the generated bundle is
     * used as tableResources.
     */
    public interface CommitsTableResources extends CellTable.Resources{
        interface CommitsTableStyle extends CellTable.Style {
        }

        @Override
        @Source({CellTable.Style.DEFAULT_CSS, "commits-table-list.css" })
        CommitsTableStyle cellTableStyle();
    }

    private CellTable.Resources tableResources = GWT.create(CommitsTableResources.class);

    /**
     * addColumn applies this class only to the last text column.
     */
    public static final String COMMIT_COMBOBOX_DESCRIPTION_COLUMN_CLASS = "commit-combobox-description-column";

    private final FocusPanel focusPanel;
    protected final CellTable<IFileChangeData> cellTable;
    protected final SingleSelectionModel<IFileChangeData> selectionModel;
    private SafeHtmlRenderer<IFileChangeData> renderer;
    /**
     * The committed value. After a mouseover it can differ from the selection model's highlighted
     * row until a click or Enter commits.
     */
    private IFileChangeData value;

    /**
     * One cell instance is shared by every icon column that initializeColumns creates.
     */
    final SafeHtmlCell progressCell = new SafeHtmlCell();

    /**
     * Each call appends another icon column with an empty header, which is why initializeColumns
     * removes all columns first. The span gets three classes: an icon type from the local and
     * accepted flags, a change-type class, and versionIcon.
     */
    private void addChangeTypePictureColumn(CellTable<IFileChangeData> cellTable) {
        Column<IFileChangeData, SafeHtml> changeTypePictureColumn = new Column<IFileChangeData, SafeHtml>(progressCell) {
            @Override
            public SafeHtml getValue(IFileChangeData fileChangeData) {
                SafeHtmlBuilder sb = new SafeHtmlBuilder();
                List<String> iconClassList = new ArrayList<String>();
                iconClassList.add(FileHeaderUtils.getIconType(fileChangeData.isLocal(), fileChangeData.isAccepted()));
                iconClassList.add(FileHeaderUtils.getChangeTypeClass(fileChangeData.getChangeType()));
                iconClassList.add("versionIcon");
                // The class list is joined with spaces and inserted into the markup by text
                // replacement. aria-hidden makes screen readers skip the decorative icon.
                String content = "<span aria-hidden=\"true\" class=\"%s\" ></span>".replace("%s", Joiner.on(" ").join(iconClassList));
                sb.appendHtmlConstant(content);
                return sb.toSafeHtml();
            }
        };

        cellTable.addColumn(changeTypePictureColumn, "");
    }

    /**
     * The index counts text columns only, not the icon column before them. For example, table
     * column 2 reads entry 1 of the row's column values.
     */
    static class CommitsSimpleColumn extends TextColumn<IFileChangeData> {
        private int columnIndex;

        public CommitsSimpleColumn(int columnIndex) {
            this.columnIndex = columnIndex;
        }

        @Override
        public String getValue(IFileChangeData fileChangeData) {
            return fileChangeData.getColumnValues().get(columnIndex);
        }

    }

    private void addColumn(CellTable<IFileChangeData> cellTable, String columnName, int columnIndex, boolean isLastColumn) {
        CommitsSimpleColumn column = new CommitsSimpleColumn(columnIndex);

        if (isLastColumn) {
            column.setCellStyleNames(COMMIT_COMBOBOX_DESCRIPTION_COLUMN_CLASS);
        }
        cellTable.addColumn(column, columnName);
    }

    public CommitsTableList(SafeHtmlRenderer<IFileChangeData> renderer) {
        this.renderer = renderer;
        // The page size of 15 is replaced by Integer.MAX_VALUE below. Gaining focus also focuses
        // the wrapping panel so the key-down handler receives keys, while losing focus is passed
        // only to the table.
        cellTable = new CellTable<IFileChangeData>(15, tableResources) {
            @Override
            public void setFocus(boolean focused) {
                if (focused) {
                    focusPanel.setFocus(focused);
                }
                super.setFocus(focused);
            }
        };

        CommitsCellTableBuilder commitsCellTableBuilder = new CommitsCellTableBuilder(cellTable);
        cellTable.setTableBuilder(commitsCellTableBuilder);

        // One page holds every row, so getValues sees all rows and keyboard navigation can reach
        // any of them.
        cellTable.setPageSize(Integer.MAX_VALUE);
        focusPanel = new FocusPanel(cellTable);
        // Hides the browser's focus outline on the panel.
        focusPanel.getElement().getStyle().setProperty("outline", "none");

        selectionModel = new SingleSelectionModel();
        // Keeps the default select action but never asks to clear the current selection before
        // selecting.
        DefaultSelectionEventManager<IFileChangeData> selectionEventManager = DefaultSelectionEventManager.createCustomManager(new DefaultSelectionEventManager.EventTranslator<IFileChangeData>() {
            @Override
            public DefaultSelectionEventManager.SelectAction translateSelectionEvent(CellPreviewEvent<IFileChangeData> event) {
                return DefaultSelectionEventManager.SelectAction.DEFAULT;
            }

            @Override
            public boolean clearCurrentSelection(CellPreviewEvent<IFileChangeData> event) {
                return false;
            }
        });

        cellTable.setSelectionModel(selectionModel, selectionEventManager);

        // Hover highlights a row without changing the value. A click commits the row and fires a
        // change event.
        cellTable.addCellPreviewHandler(new CellPreviewEvent.Handler<IFileChangeData>() {
            @Override
            public void onCellPreview(CellPreviewEvent<IFileChangeData> event) {
                IFileChangeData eventValue = event.getValue();
                if (("mouseover").equals(event.getNativeEvent().getType())) {
                    selectionModel.setSelected(eventValue, true);
                } else if ("click".equals(event.getNativeEvent().getType())) {
                    setValue(eventValue, true);
                }
            }
        });

        // The table's own keyboard selection is disabled, so Up/Down are handled only by the
        // handler below, one row per key press.
        cellTable.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);

        WebClientUtils.addDomHandler(this, new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                switch (event.getNativeKeyCode()) {
                    case KeyCodes.KEY_ENTER:
                        setValue(selectionModel.getSelectedObject(), true);
                        break;
                    case KeyCodes.KEY_DOWN:
                    case KeyCodes.KEY_UP:
                        // preventDefault stops the browser from scrolling the page, and
                        // stopPropagation keeps outer handlers from also reacting to the arrow
                        // key.
                        event.preventDefault();
                        event.stopPropagation();
                        int nativeKeyCode = event.getNativeKeyCode();
                        KeyboardNavigateDirection direction = nativeKeyCode == KeyCodes.KEY_DOWN ? KeyboardNavigateDirection.DOWN : KeyboardNavigateDirection.UP;
                        keyboardNavigate(direction);
                        break;
                }
            }
        }, KeyDownEvent.getType());

        initWidget(focusPanel);
    }

    /**
     * Rebuilds all columns: the icon column first, then one text column per name, in order. For
     * ["A", "B"] the table gets 3 columns, and B reads entry 1 and gets the description class. An
     * empty list leaves only the icon column.
     */
    public void initializeColumns(List<String> columns) {
        int currentColumnCount = cellTable.getColumnCount();
        // Columns are removed from the last index down, so the indices still to be removed stay
        // valid.
        for(int index = currentColumnCount - 1; index >= 0; index--){
            cellTable.removeColumn(index);
        }

        addChangeTypePictureColumn(cellTable);
        int newColumnsCount = columns.size();
        for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
            String columnName = columns.get(columnIndex);
            boolean isLastColumn = columnIndex == (newColumnsCount - 1);
            addColumn(cellTable, columnName, columnIndex, isLastColumn);
        }
    }

    public void setPopupCommitClass(String popupCommitClass) {
        if (focusPanel != null) {
            focusPanel.getElement().addClassName(popupCommitClass);
        }
    }

    /**
     * Commits the row after the highlighted one in the given direction. UP walks a reversed view
     * of the visible rows. For rows A, B, C with B highlighted, DOWN commits C and UP commits A.
     * With nothing highlighted, the first row in that direction is committed.
     */
    public void keyboardNavigate(KeyboardNavigateDirection direction) {
        List<IFileChangeData> values = direction.accept(new IKeyboardNavigateDirectionVisitor<List<IFileChangeData>>() {
            @Override
            public List<IFileChangeData> visitUp() {
                return Lists.reverse(visitDown());
            }

            @Override
            public List<IFileChangeData> visitDown() {
                return getValues();
            }
        });
        IFileChangeData selectedObject = selectionModel.getSelectedObject();
        Iterator<IFileChangeData> iterator;
        if (selectedObject != null) {
            int position = 0;
            for(IFileChangeData value: values){
                if(value.equals(selectedObject)) break;
                position ++;
            }
            // If the highlighted row is not among the visible rows, the search falls back to
            // position 0.
            position = position == values.size() ? 0 : position;

            // The iterator starts at the highlighted row, and next() moves past it, so the
            // following next() yields the neighbouring row.
            iterator = values.listIterator(position);
            iterator.next();
        } else {
            iterator = values.iterator();
        }

        // At the last row in the chosen direction nothing happens; navigation does not wrap
        // around.
        if (iterator.hasNext()) {
            IFileChangeData nextValue = iterator.next();
            setValue(nextValue, true);
        }
    }

    protected List<IFileChangeData> getValues() {
        return cellTable.getVisibleItems();
    }

    public void setRenderer(SafeHtmlRenderer<IFileChangeData> renderer) {
        this.renderer = renderer;
    }

    public CellTable<IFileChangeData> getCellTable() {
        return cellTable;
    }

    public void redraw() {
        cellTable.redraw();
    }

    @Override
    public IFileChangeData getValue() {
        return value;
    }

    @Override
    public void setValue(IFileChangeData value) {
        setValue(value, false);
    }

    @Override
    public void setValue(IFileChangeData newValue, boolean fireEvents) {
        IFileChangeData oldValue = getValue();
        value = newValue;
        if (newValue == null) {
            IFileChangeData selection = selectionModel.getSelectedObject();
            if (selection != null) {
                selectionModel.setSelected(selection, false);
            }
        } else {
            selectionModel.setSelected(newValue, true);
        }
        if (fireEvents) {
            // fireIfNotEqual fires only when the old and new values differ, so re-committing the
            // same row raises no event.
            ValueChangeEvent.fireIfNotEqual(this, oldValue, newValue);
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<IFileChangeData> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * Replaces all rows with the given values in iteration order and resets the value. Null is
     * rejected by the assertion because setValue treats null as clearing the selection.
     */
    @Override
    public void setAcceptableValues(Collection<IFileChangeData> values) {
        assert !values.contains(null) : "Null means 'clear selection' - it can not be an acceptable value";
        cellTable.setRowData(0, Lists.newArrayList(values));
        // Setting the row count to the new size drops rows left over from a longer previous list.
        cellTable.setRowCount(values.size());
        // Clears the value and highlight without firing an event.
        setValue(null);
    }
}
