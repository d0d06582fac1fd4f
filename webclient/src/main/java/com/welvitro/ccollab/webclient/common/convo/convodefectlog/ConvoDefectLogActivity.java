/*
 * Keeps a conversation's defect list in sync with the conversation model, and switches each defect
 * between a read-only display presenter and an edit presenter. start registers a conversation
 * listener whose defectsAdded and defectsDeleted callbacks create or tear down presenters and push
 * their widgets into the view. edit and endEdit are callbacks from those presenters that swap one
 * kind of presenter for the other. The two maps are the shared state: the code keeps each defect
 * in at most one of them, and which one it is in tells defectsDeleted what to unbind. start must
 * run before any callback, because presenter creation reads the stored context.
 */
package com.welvitro.ccollab.webclient.common.convo.convodefectlog;

import com.google.common.collect.Maps;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.defect.DefectPresenter;
import com.welvitro.ccollab.webclient.common.defect.edit.DefectEditPresenter;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity to handle the display and editing of a single conversation's set of defects.
 */
public class ConvoDefectLogActivity extends AbstractSubActivity<IModelRefreshContext<IConversation>> implements
        DefectPresenter.IEditCallback,
        DefectEditPresenter.IEndEditCallback {
    private final DefectPresenter.IDefectPresenterFactory defectPresenterFactory;
    private final DefectEditPresenter.IDefectEditPresenterFactory defectEditPresenterFactory;

    private final IConvoDefectLogView view;

    /**
     * Presenters for defects shown read-only; a defect leaves this map when edit starts and
     * returns to it when endEdit runs.
     */
    private final Map<IDefect, DefectPresenter> defectPresenters = Maps.newHashMap();
    /**
     * Presenters for defects being edited, keyed by the same defect objects as defectPresenters.
     */
    private final Map<IDefect, DefectEditPresenter> defectEditPresenters = Maps.newHashMap();

    private IModelRefreshContext<IConversation> context;

    private final IConversationListener listener = new ConversationAdapter() {
        @Override
        public void defectsAdded(IConversation convo, ArrayList<? extends IDefect> newDefects) {
            for (IDefect defect : newDefects) {
                // Each new defect gets a bound display presenter, and its widget is appended to
                // the view under the defect id. The presenter is kept so a later edit or deletion
                // can find it.
                DefectPresenter defectPresenter = createAndBindDisplayPresenter(defect);
                view.addDefect(defect.getId(), defectPresenter.getView());
                defectPresenters.put(defect, defectPresenter);
            }
        }

        @Override
        public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects) {
            for (IDefect defect : deletedDefects) {
                IsWidget defectView;

                // if there's already a display presenter, then unbind and remove it
                if (defectPresenters.containsKey(defect)) {
                    DefectPresenter defectPresenter = defectPresenters.remove(defect);
                    // The widget is taken before unbind so the view can still remove it by
                    // reference.
                    defectView = defectPresenter.getView();
                    defectPresenter.unbind();
                } else {
                    // there must be an edit presenter, then unbind and remove that
                    DefectEditPresenter defectEditPresenter = defectEditPresenters.remove(defect);
                    defectView = defectEditPresenter.getView();
                    defectEditPresenter.unbind();
                }
                view.removeDefect(defectView);
            }
        }
    };

    @Inject
    ConvoDefectLogActivity(@Assisted IConvoDefectLogView view,
                           DefectPresenter.IDefectPresenterFactory defectPresenterFactory,
                           DefectEditPresenter.IDefectEditPresenterFactory defectEditPresenterFactory) {
        this.view = view;
        this.defectPresenterFactory = defectPresenterFactory;
        this.defectEditPresenterFactory = defectEditPresenterFactory;
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<IConversation> context) {
        // The context is stored first because createAndBindDisplayPresenter builds each defect's
        // sub-context from it, and the listener attached below can reach that method.
        this.context = context;

        view.setPresenter(this);

        IConversation convo = context.getModel();
        convo.addConversationListener(listener);
        // init is called after the listener is registered, with the same listener instance that
        // onStop later passes to deInit.
        ConversationAdapter.init(convo, listener);


    }

    @Override
    public void onStop(IModelRefreshContext<IConversation> context) {
        IConversation convo = context.getModel();
        convo.removeConversationListener(listener);
        ConversationAdapter.deInit(convo, listener);

        // These checks expect every display and edit presenter to have left the maps once the
        // listener is detached.
        assert defectPresenters.isEmpty();
        assert defectEditPresenters.isEmpty();

        view.setPresenter(null);
        this.context = null;
    }

    private DefectPresenter createAndBindDisplayPresenter(IDefect defect) {
        // Create the display view.
        IModelRefreshContext<IDefect> defectContext = new SubModelRefreshContext<IDefect>(context, defect);
        List<? extends ICustomField> customFields = context.getModel().getConversationProvider().getDefectCustomFields();
        DefectPresenter defectPresenter = defectPresenterFactory.create(defectContext, customFields, this);
        defectPresenter.bind();
        return defectPresenter;
    }

    @Override
    public void edit(IDefect defect) {
        IConversation convo = context.getModel();
        IConversationProvider convoProvider = convo.getConversationProvider();
        // File conversations get a vertical custom field layout and all other providers a
        // horizontal one, the same rule AbstractConvoFormPresenter uses for new defects.
        CustomFieldLayout customFieldLayout = convoProvider instanceof IReviewFile ? CustomFieldLayout.VERTICAL : CustomFieldLayout.HORIZONTAL;

        // Get the versionId and locator from the defect's parent conversation.
        DefectEditPresenter editPresenter = defectEditPresenterFactory.create(new SubModelRefreshContext<IDefect>(context, defect), convoProvider.getReviewId(),
                convo.getOriginVersionId(), convo.getOriginLocator(), convoProvider.getDefectCustomFields(), customFieldLayout, this, convo.getComments(),
                convoProvider.getReviewOverview(), defect.getCustomFieldValues());
        // The edit presenter is bound and stored before the view swap, and the display presenter
        // is removed only afterwards, so the defect is never missing from both maps.
        editPresenter.bind();
        defectEditPresenters.put(defect, editPresenter);

        // Swap the display presenter's view for the edit presenter's.
        view.editDefect(defect.getId(), editPresenter.getView());
        DefectPresenter displayPresenter = defectPresenters.remove(defect);
        displayPresenter.unbind();
    }

    @Override
    public void endEdit(IDefect defect) {
        // Mirrors edit: a fresh display presenter is created rather than reusing the one unbound
        // in edit, and it is stored before the edit presenter is removed.
        DefectPresenter displayPresenter = createAndBindDisplayPresenter(defect);
        defectPresenters.put(defect, displayPresenter);

        // Swap the edit presenter's view for the displays's.
        view.endEditDefect(defect.getId(), displayPresenter.getView());
        DefectEditPresenter editPresenter = defectEditPresenters.remove(defect);
        editPresenter.unbind();
    }

    /**
     * The caller supplies only the view; the presenter factories come from injection.
     */
    public interface IConvoDefectLogActivityFactory {
        ConvoDefectLogActivity create(IConvoDefectLogView view);
    }
}
