/*
 * Defines what the action-items presenter needs from its view: filter controls, counts,
 * empty-table text, the table itself and column setup. The implementation reads the date format
 * and the deadline flag while building columns, so those setters should come before
 * setTableColumns and setTableColumnSettings.
 */
package com.welvitro.ccollab.webclient.dashboard.actionitems;

import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.section.FilterTextBox;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.List;
import java.util.Map;

public interface IActionItemsView extends IsWidget {
    void setPresenter(ActionItemsPresenter presenter);

    HasValue<Boolean> getActiveFilter();

    HasValue<Boolean> getWaitingFilter();

    HasValue<Boolean> getClosedFilter();

    void setCounts(int numActive, int numWaiting);

    void setEmptyTableText(String text);

    <T> IsCellTable<T> getTable();

    FilterTextBox getFilterTextBox();

    void setTableColumns(List<String> userDashboardColumns);

    void setTableColumnSettings(List<String> userDashboardColumns, List<String> customFields);

    void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat);

    Map<String, Column> getColumnMap();

    void setDeadlineEnabled(boolean isDeadlineEnabled);

    /**
     * CSS class names from the view's UiBinder template; review styles the cells of the review
     * column.
     */
    public interface Style extends CssResource {
        String review();
    }
}
