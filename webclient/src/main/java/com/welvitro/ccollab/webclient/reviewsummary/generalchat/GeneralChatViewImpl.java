/*
 * UiBinder composite that renders the general chat panel: a fixed-width section holding the
 * conversation widget and three defect-count badges. The activity pushes state in through
 * setSummary and setDefectCounts. getConvoView hands the embedded conversation widget to the base
 * conversation activity. Setting a presenter resets all counts to zero, which hides every badge
 * until real counts arrive.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalchat;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.convo.ConvoViewImpl;
import com.welvitro.ccollab.webclient.common.convo.IConvoView;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.DefectStateSummary;

public class GeneralChatViewImpl extends Composite implements IGeneralChatView {

    private static final boolean isFixedWidth = true;

    interface GeneralChatViewImplUiBinder extends UiBinder<Widget, GeneralChatViewImpl> {

    }

    private static GeneralChatViewImplUiBinder uiBinder = GWT.create(GeneralChatViewImplUiBinder.class);

    @UiField
    Style style;
    @UiField
    DefectStateSummary openDefectSummary;
    @UiField
    DefectStateSummary fixedDefectSummary;
    @UiField
    DefectStateSummary externalDefectSummary;


    @UiField
    Section section;
    @UiField
    ConvoViewImpl convoWidget;

    private GeneralChatActivity presenter;

    public GeneralChatViewImpl() {
        // createAndBindUi must run first, because it fills the UiField members used below.
        initWidget(uiBinder.createAndBindUi(this));

        //Always show the general chat the same size
        section.setFixedWidth(isFixedWidth);
        convoWidget.getConvoLog().enableTabs();
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);

        openDefectSummary.ensureDebugId(baseID + ".openDefectSummary");
        fixedDefectSummary.ensureDebugId(baseID + ".fixedDefectSummary");
        externalDefectSummary.ensureDebugId(baseID + ".externalDefectSummary");
        convoWidget.ensureDebugId(baseID + ".convo");
    }

    @Override
    public void setPresenter(GeneralChatActivity presenter) {
        // Zeroing the counts hides all three badges, so no counts from before the presenter change
        // remain shown.
        setDefectCounts(0, 0, 0);
        this.presenter = presenter;
    }

    @Override
    public void setSummary(boolean isRead, boolean hasOpenDefects) {
        // An unread conversation shows only the unread style, with open-defect highlighting forced
        // off. For example, isRead false and hasOpenDefects true give unread on and openDefects
        // off.
        if (!isRead) {
            hasOpenDefects = false;
        }

        setStyleName(style.unread(), !isRead);
        setStyleName(style.openDefects(), hasOpenDefects);
    }

    @Override
    public void setDefectCounts(int open, int fixed, int external) {
        openDefectSummary.setCount(open);
        fixedDefectSummary.setCount(fixed);
        externalDefectSummary.setCount(external);

        // Badges with a zero count are hidden. For example, counts 2, 0, 1 show only the open and
        // external badges.
        openDefectSummary.setVisible(open > 0);
        fixedDefectSummary.setVisible(fixed > 0);
        externalDefectSummary.setVisible(external > 0);

    }

    @Override
    public IConvoView getConvoView() {
        return convoWidget;
    }

    interface Style extends CssResource {
        String unread();

        String openDefects();
    }
}
