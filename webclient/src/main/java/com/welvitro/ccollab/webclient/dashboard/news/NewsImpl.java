/*
 * Implements the news view as a UiBinder composite. Its one HTML field is bound from the template
 * and is returned as the content widget for callers to fill.
 */
package com.welvitro.ccollab.webclient.dashboard.news;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.Widget;

public class NewsImpl extends Composite implements INewsView {

    interface NewsImplUiBinder extends UiBinder<Widget, NewsImpl> {
    }

    private static NewsImplUiBinder uiBinder = GWT.create(NewsImplUiBinder.class);

    @UiField
    HTML contentPanel;

    public NewsImpl() {
        initWidget(uiBinder.createAndBindUi(this));
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);

        // The content widget gets baseID plus ".content", so a base of "news" gives
        // "news.content".
        contentPanel.ensureDebugId(baseID + ".content");
    }

    @Override
    public HasHTML getContentWidget() {
        return contentPanel;
    }
}
