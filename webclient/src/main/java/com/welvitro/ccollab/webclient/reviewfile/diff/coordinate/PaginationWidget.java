/*
 * Page navigator with previous and next links, an editable page-number box, the page count and a
 * loading notice. Callers register click, change and key-up handlers through the add methods and
 * push state with setPage. The links are enabled from the page and the count, so the first page
 * disables previous and the last page disables next. The count label also serves as stored state:
 * setLoadingPages and setEnabled read it back, so setPage must run before either of them.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.HandlerRegistration;

public class PaginationWidget extends Composite
{
    interface PaginationWidgetUiBinder extends UiBinder<Widget, PaginationWidget>
    {
    }

    /**
     * Shared UiBinder built by GWT.create; it creates the layout and fills the UiField members of
     * each instance.
     */
    private static PaginationWidgetUiBinder uiBinder = GWT.create(PaginationWidgetUiBinder.class);
    @UiField
    Anchor prevButton;
    @UiField
    IntegerBox pageBox;
    @UiField
    InlineLabel numPagesLabel;
    @UiField
    Anchor nextButton;
    @UiField
    InlineLabel loadingPages;

    public PaginationWidget()
    {
        initWidget(uiBinder.createAndBindUi(this));
        // The loading notice starts visible and stays visible until hideLoadingPages is called.
        pageBox.addStyleName("gwt-TextBox");
        loadingPages.setVisible(true);
    }

    @Override
    protected void onEnsureDebugId(String baseID)
    {
        super.onEnsureDebugId(baseID);
        // Child ids extend the widget's base id, so a base of pager gives pager.prev, pager.page,
        // pager.numPages and pager.next; the loading label gets no id.
        prevButton.ensureDebugId(baseID + ".prev");
        pageBox.ensureDebugId(baseID + ".page");
        numPagesLabel.ensureDebugId(baseID + ".numPages");
        nextButton.ensureDebugId(baseID + ".next");
    }

    public void setPage(int page, int numPages)
    {
        pageBox.setValue(page);
        numPagesLabel.setText(Integer.toString(numPages));
        // Example: setPage(1, 3) disables previous and enables next, setPage(3, 3) does the
        // reverse, and setPage(1, 1) disables both.
        if (page > 1)
        {
            prevButton.setEnabled(true);
            prevButton.setTitle("Show previous page");
        }
        else
        {
            prevButton.setEnabled(false);
            prevButton.setTitle("You are on the first page");
        }
        if (page < numPages)
        {
            nextButton.setEnabled(true);
            nextButton.setTitle("Show next page");
        }
        else
        {
            nextButton.setEnabled(false);
            nextButton.setTitle("You are on the last page");
        }
    }

    public void setLoadingPages(int page)
    {
        loadingPages.setVisible(true);
        // The count is read back from the label, so after setPage(2, 5) a call to
        // setLoadingPages(4) shows "Converting file… page 4 of 5".
        loadingPages.setText("Converting file\u2026 page " + page + " of " + numPagesLabel.getText());
    }

    public void hideLoadingPages()
    {
        loadingPages.setVisible(false);
    }

    public HandlerRegistration addPrevButtonClickHandler(ClickHandler handler)
    {
        return prevButton.addClickHandler(handler);
    }

    public HandlerRegistration addNextButtonClickHandler(ClickHandler handler)
    {
        return nextButton.addClickHandler(handler);
    }

    public HandlerRegistration addPageBoxChangeHandler(ChangeHandler handler)
    {
        return pageBox.addChangeHandler(handler);
    }

    public HandlerRegistration addPageBoxKeyUpHandler(KeyUpHandler handler)
    {
        return pageBox.addKeyUpHandler(handler);
    }

    public void setEnabled(boolean enabled)
    {
        if (!enabled)
        {
            // Disabling turns off both links and the box but leaves their titles unchanged.
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            pageBox.setEnabled(false);
        }
        else
        {
            // Re-enabling relies on setPage having run: the label must hold a number, or parsing
            // fails. An empty or non-numeric page box is treated as the first page.
            Integer value = pageBox.getValue();
            int page = value != null ? value : 1;
            int numPages = Integer.parseInt(numPagesLabel.getText());
            // Re-enabling applies the same rules as setPage to the links but does not refresh
            // their titles.
            prevButton.setEnabled(page > 1);
            nextButton.setEnabled(page < numPages);
            pageBox.setEnabled(true);
        }
    }
}
