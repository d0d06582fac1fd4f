/*
 * Drives a conversation area made of three child activities: a comment log, an entry form and a
 * defect log. Each lifecycle call is narrowed from the parent model to one conversation that the
 * subclass picks, and then forwarded to every child in a fixed order. While started, a listener on
 * that conversation asks the form or log to refresh after relevant changes. start attaches the
 * listener after starting the children, and onStop detaches it after stopping them.
 */
package com.welvitro.ccollab.webclient.common.convo;

import com.google.gwt.event.shared.EventBus;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.webclient.activity.SubActivity;
import com.welvitro.ccollab.webclient.common.convo.convodefectlog.ConvoDefectLogActivity;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormActivity;
import com.welvitro.ccollab.webclient.common.convo.convolog.ConvoLogActivity;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractConvoActivity<P extends IConversationProvider> implements
        SubActivity<IModelRefreshContext<? extends P>> {

    protected final ConvoLogActivity convoLog;
    protected final ConvoFormActivity convoForm;
    /**
     * Fixed order of log, form, defect log. This order decides which child's stop objection wins
     * and the order of start and stop calls.
     */
    private final List<? extends SubActivity<IModelRefreshContext<IConversation>>> delegates;
    /**
     * Routes conversation events to child refreshes: comment and defect changes refresh the form,
     * and read-state and accept-permission changes refresh the log.
     */
    private final IConversationListener convoListener = new ConversationAdapter() {
        @Override
        public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments) {
            for (IComment c : newComments) {
                // Only a visible, author-caused comment that is not an ACCEPT counts. The break
                // limits a batch to one refresh. For example, a batch of [ACCEPT, visible author
                // comment] refreshes once.
                if (c.getType().isCausedByAuthor() && c.getType().isVisible() && c.getType() != CommentType.ACCEPT) {
                    convoForm.updateFinished();
                    break;
                }
            }
        }

        @Override
        public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects) {
            convoForm.updateFinished();
        }

        @Override
        public void userThreadStateChanged(IConversation conversation, UserThreadState userThreadState) {
        }

        @Override
        public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects) {
            convoForm.updateFinished();
        }

        @Override
        public void isReadChanged(IConversation conversation, boolean isRead) {
            convoLog.updateFinished();
        }

        @Override
        public void whyNotAllowedToAcceptChanged(IConversation conversation, String whyNotAllowedToAccept) {
            convoLog.updateFinished();
        }
    };

    /**
     * Each factory binds its child activity to the matching part of the view. The defect log is
     * kept only inside the delegate list.
     */
    public AbstractConvoActivity(IConvoView view, ConvoLogActivity.IConvoLogActivityFactory convoLogFactory,
                                 ConvoFormActivity.IConvoFormActivityFactory formFactory,
                                 ConvoDefectLogActivity.IConvoDefectLogActivityFactory defectLogFactory) {
        convoLog = convoLogFactory.create(view.getConvoLog());
        convoForm = formFactory.create(view.getForm());
        ConvoDefectLogActivity defectLog = defectLogFactory.create(view.getDefectLog());

        // Arrays.asList gives a fixed-size list, so the set of children cannot change after
        // construction.
        delegates = Arrays.asList(convoLog, convoForm, defectLog);
    }

    protected abstract IConversation getConvo(P model);

    /**
     * Builds a new sub-context on every call, wrapping the parent context around the conversation
     * the subclass extracts.
     */
    private IModelRefreshContext<IConversation> getConvoContext(IModelRefreshContext<? extends P> context) {
        IConversation convo = getConvo(context.getModel());
        return new SubModelRefreshContext<IConversation>(context, convo);
    }

    @Override
    public String mayStop(IModelRefreshContext<? extends P> context) {
        IModelRefreshContext<IConversation> convoContext = getConvoContext(context);
        for (SubActivity<IModelRefreshContext<IConversation>> delegate : delegates) {
            String mayStop = delegate.mayStop(convoContext);
            if (mayStop != null) {
                return mayStop;
            }
        }
        return null;
    }

    @Override
    public void onStop(IModelRefreshContext<? extends P> context) {
        IModelRefreshContext<IConversation> convoContext = getConvoContext(context);
        for (SubActivity<IModelRefreshContext<IConversation>> delegate : delegates) {
            delegate.onStop(convoContext);
        }
        // getConvo must return the same conversation as in start, or the listener stays attached
        // to the original one. deInit runs before the listener is removed.
        IConversation convo = getConvo(context.getModel());
        ConversationAdapter.deInit(convo, convoListener);
        convo.removeConversationListener(convoListener);
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends P> context) {
        IModelRefreshContext<IConversation> convoContext = getConvoContext(context);
        for (SubActivity<IModelRefreshContext<IConversation>> delegate : delegates) {
            delegate.start(eventBus, convoContext);
        }
        IConversation convo = getConvo(context.getModel());
        // The listener is registered first and then init is called with it.
        convo.addConversationListener(convoListener);
        ConversationAdapter.init(convo, convoListener);
    }

}
