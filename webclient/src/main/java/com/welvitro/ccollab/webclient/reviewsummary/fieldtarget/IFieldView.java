/*
 * Contract for one labelled field: a label, a typed input, revert and update indicators, an error
 * widget, and information entries that are added and removed by integer id.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.HasVisibility;
import com.welvitro.ccollab.webclient.common.error.IErrorWidget;

public interface IFieldView<I> extends HasVisibility {
    /**
     * An id that names no information entry; FieldWidget.addInformation returns -1 for null or
     * empty text.
     */
    int NO_INFORMATION_ID = -1;

    HasHTML getLabel();

    I getInput();

    boolean isKeyboardInput();

    IErrorWidget getErrorWidget();

    void setRevertVisible(boolean visible);

    HasClickHandlers getRevertClickHandlers();

    void setUpdateVisible(boolean visible);

    void ensureDebugId(String baseID);

    void setEditable(boolean enabled);

    int addInformation(String information);

    void removeInformation(int informationId);
}
