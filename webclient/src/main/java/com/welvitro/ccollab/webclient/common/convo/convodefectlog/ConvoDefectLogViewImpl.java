/*
 * Shows a conversation's defect widgets stacked in one FlowPanel and hides itself while the panel
 * is empty. The defects map tracks which widget currently stands for each defect id. That lets an
 * edit view take the place of a display view, and back again, at the same position. It also lets
 * debug ids reach every defect widget, whether the widget was added before or after
 * onEnsureDebugId ran.
 */
package com.welvitro.ccollab.webclient.common.convo.convodefectlog;

import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.defect.IDefectView;
import com.welvitro.ccollab.webclient.common.defect.edit.IDefectEditView;

import java.util.Map;

public class ConvoDefectLogViewImpl extends Composite implements IConvoDefectLogView {
    interface ConvoDefectLogViewImplUiBinder
            extends UiBinder<Widget, ConvoDefectLogViewImpl> {
    }

    private static ConvoDefectLogViewImplUiBinder uiBinder = (ConvoDefectLogViewImplUiBinder) GWT.create(ConvoDefectLogViewImplUiBinder.class);

    interface IStyle extends CssResource {
        String defectGap();

        String defectLogPanel();
    }

    @UiField
    IStyle style;

    @UiField
    FlowPanel defectLogPanel;

    /**
     * Maps a defect id to the widget currently in the panel for it, and is updated on each swap.
     */
    private Map<Integer, IsWidget> defects = Maps.newHashMap();

    /**
     * Null until onEnsureDebugId runs; while it is null, no defect widget gets a debug id.
     */
    private String debugId;

    public ConvoDefectLogViewImpl() {
        initWidget(uiBinder.createAndBindUi(this));
        // Called at construction so an empty log starts hidden.
        updateVisibility();
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        defectLogPanel.ensureDebugId(baseID + ".panel");
        debugId = baseID;

        // Widgets added before debug ids were turned on get theirs here; later widgets get theirs
        // in addDefect or swapDefectViews.
        for (Map.Entry<Integer, IsWidget> entry : defects.entrySet()) {
            entry.getValue().asWidget().ensureDebugId(getDefectDebugId(entry.getKey()));
        }
    }

    private String getDefectDebugId(int defectId) {
        // For example, base id "convo" and defect 42 give "convo.defect-42".
        return debugId + ".defect-" + defectId;
    }


    @Override
    public void setPresenter(ConvoDefectLogActivity presenter) {
        // not required for now.
    }

    @Override
    public void addDefect(final int defectId, final IDefectView defectView) {
        // The gap style goes on every defect widget, including each replacement in
        // swapDefectViews.
        defectView.asWidget().addStyleName(style.defectGap());

        WebClientUtils.preserveScroll(new Runnable() {
            @Override
            public void run() {
                defectLogPanel.add(defectView);
                // Visibility is refreshed after each add, so the first defect makes the log
                // appear.
                updateVisibility();
            }
        });

        defects.put(defectId, defectView);

        if (debugId != null) {
            defectView.asWidget().ensureDebugId(getDefectDebugId(defectId));
        }
    }

    @Override
    public void editDefect(int defectId, IDefectEditView editView) {
        swapDefectViews(defectId, editView);
    }

    @Override
    public void endEditDefect(int defectId, IDefectView displayView) {
        swapDefectViews(defectId, displayView);
    }

    private void swapDefectViews(final int defectId, final IsWidget replace) {
        // The swap runs deferred, so the map still points at the old widget until the command
        // executes.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                IsWidget find = defects.get(defectId);

                // Inserting at the old widget's index before removing it keeps the defect at the
                // same place in the list.
                defectLogPanel.insert(replace, defectLogPanel.getWidgetIndex(find));
                defectLogPanel.remove(find);
                defects.put(defectId, replace);

                if (debugId != null) {
                    replace.asWidget().ensureDebugId(getDefectDebugId(defectId));
                }

                replace.asWidget().addStyleName(style.defectGap());

                // This will also scroll the page horizontally!
                replace.asWidget().getElement().scrollIntoView();
            }
        });
    }

    @Override
    public void removeDefect(IsWidget defectView) {
        defectLogPanel.remove(defectView);
        updateVisibility();
    }


    private void updateVisibility() {
        // The composite is shown only while the panel holds at least one widget; for example,
        // after the last removeDefect it hides again.
        setVisible(defectLogPanel.getWidgetCount() > 0);
    }
}
