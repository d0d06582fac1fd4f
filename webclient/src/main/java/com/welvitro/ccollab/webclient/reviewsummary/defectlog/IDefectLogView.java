/*
 * Defines the contract between the defect log activity and its view: a CSS style bundle, a typed
 * table, three boolean filters, and setters for counts, title and empty text.
 */
package com.welvitro.ccollab.webclient.reviewsummary.defectlog;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;

public interface IDefectLogView extends IsWidget {
    public interface IStyle extends CssResource {

        String image();

        String linkGridHyperlinks();

        String filter();

        String defectSectionMultiLineText();

        /**
         * Maps the method to the CSS class gwt-SimpleCheckBox, which is not a valid Java
         * identifier.
         */
        @ClassName("gwt-SimpleCheckBox")
        String gwtSimpleCheckBox();

        String filterCheckBox();

        String table();
    }

    <T> IsCellTable<T> getTable();

    /**
     * The filters are exposed as HasValue<Boolean>, so the presenter can read and observe them
     * without depending on CheckBox.
     */
    HasValue<Boolean> getOpenFilter();

    HasValue<Boolean> getFixedFilter();

    HasValue<Boolean> getExternalFilter();

    void setCounts(int numOpen, int numFixed, int numExternal);

    void setPresenter(DefectLogActivity presenter);

    void setTitle(String text);

    void setEmptyText(String text);

    IStyle getStyle();

    Cell<DefectState> getStateCell();
}
