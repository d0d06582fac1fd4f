package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.gwt.user.client.ui.FocusWidget;

import java.util.List;

/**
 * Aggregates the form elements of a conversation view
 */
public class ConvosElementsAggregator {
    /**
     * A list with all ui elements of conversation form
     */
    List<? extends FocusWidget> convosElementsList;

    public ConvosElementsAggregator (List<? extends FocusWidget> list) {
        // The list is kept by reference, so later changes to it change which widgets are toggled.
        convosElementsList = list;
    }

    public List<? extends FocusWidget> getConvosElementsList() {
        return convosElementsList;
    }

    public void setConvosElementsList(List<? extends FocusWidget> convosElementsList) {
        this.convosElementsList = convosElementsList;
    }

    /**
     * Disables all elements from the list
     */
    public void disableAllElements() {
        // A null list is allowed; enabling and disabling then do nothing.
        if (convosElementsList != null) {
            for (FocusWidget widget : convosElementsList) {
                widget.setEnabled(false);
            }
        }
    }

    /**
     * Enables all elements from the list
     */
    public void enableAllElements() {
        if (convosElementsList != null) {
            for (FocusWidget widget : convosElementsList) {
                widget.setEnabled(true);
            }
        }
    }
}
