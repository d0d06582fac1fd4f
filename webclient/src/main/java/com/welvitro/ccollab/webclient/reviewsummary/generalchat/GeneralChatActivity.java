/*
 * Presents the review's overall conversation in the general chat panel, reusing the conversation
 * log, form and defect log wiring of the base activity. start takes the overall conversation from
 * the refresh context and registers itself as presenter. It attaches a conversation listener and a
 * defect listener, so the read and open-defect summary and the per-state defect counts are
 * recomputed when the model changes. onStop detaches both listeners, unsets the presenter and
 * clears the model field. start must therefore run before onStop, and the listener callbacks read
 * model while they are registered.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalchat;

import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Multiset;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.convo.AbstractConvoActivity;
import com.welvitro.ccollab.webclient.common.convo.convodefectlog.ConvoDefectLogActivity;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormActivity;
import com.welvitro.ccollab.webclient.common.convo.convolog.ConvoLogActivity;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

public class GeneralChatActivity extends AbstractConvoActivity<IUnversionedReviewSummary> {
    private final IGeneralChatView view;
    /**
     * Read-state and thread-state changes both affect only the summary flags, so both callbacks
     * just recompute them.
     */
    private final IConversationListener listener = new ConversationAdapter() {
        @Override
        public void isReadChanged(IConversation source, boolean isRead) {
            updateSummary();
        }

        @Override
        public void userThreadStateChanged(IConversation source, UserThreadState userThreadState) {
            updateSummary();
        }
    };
    /**
     * Only defect state changes are handled, because the view shows counts per state.
     */
    private final IDefectListener defectListener = new DefectAdapter() {
        @Override
        public void stateChanged(IDefect source, DefectState state) {
            updateDefectCounts();
        }
    };

    /**
     * Set in start and cleared in onStop; updateSummary and updateDefectCounts dereference it.
     */
    private IConversation model;

    @Inject
    public GeneralChatActivity(IGeneralChatView view, ConvoLogActivity.IConvoLogActivityFactory convoLogActivityFactory,
                               ConvoFormActivity.IConvoFormActivityFactory convoFormActivityFactory,
                               ConvoDefectLogActivity.IConvoDefectLogActivityFactory convoDefectLogActivityFactory) {
        super(view.getConvoView(), convoLogActivityFactory, convoFormActivityFactory, convoDefectLogActivityFactory);
        this.view = view;
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.start(eventBus, refreshContext);

        // The model is taken before setPresenter and updateSummary, which both depend on it being
        // set.
        model = refreshContext.getModel().getOverallConversation();

        view.setPresenter(this);
        model.addConversationListener(listener);

        updateSummary();

        // Defect state changes are observed through the allDefects collection of the
        // conversation's helper, and the counts are computed once right after, so the view does
        // not wait for the first change.
        ConversationAdapter.allHelper(model).allDefects().addDefectListener(defectListener, false);
        updateDefectCounts();
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.onStop(refreshContext);

        model.removeConversationListener(listener);
        ConversationAdapter.allHelper(model).allDefects().removeDefectListener(defectListener);
        view.setPresenter(null);
        // Cleared only after both listeners are removed, because their callbacks read model.
        model = null;
    }

    @Override
    protected IConversation getConvo(IUnversionedReviewSummary model) {
        return model.getOverallConversation();
    }

    /**
     * The second flag is true only when the user's thread state is DEFECT_OPEN; the view further
     * suppresses it for unread conversations.
     */
    private void updateSummary() {
        view.setSummary(model.isRead(), model.getUserThreadState() == UserThreadState.DEFECT_OPEN);
    }

    private void updateDefectCounts() {
        // EnumMultiset tallies defects per state. For example, states OPEN, OPEN, FIXED give
        // counts 2, 1, 0. Other states are counted but not passed to the view.
        Multiset<DefectState> states = EnumMultiset.create(DefectState.class);
        for (IDefect defect : model.getDefects()) {
            states.add(defect.getState());
        }

        view.setDefectCounts(states.count(DefectState.OPEN),
                             states.count(DefectState.FIXED),
                             states.count(DefectState.EXTERNAL));
    }


}
