/*
 * Keeps an overview panel in step with the review model: participant, defect, chat and file
 * counts, the current user's state line and the current phase. start stores the refresh context,
 * attaches the view and registers a set of model listeners. Each listener reacts to a change by
 * adjusting a running total or recounting, then pushes the new value to the view. Participant and
 * defect totals are kept incrementally in fields, while chat and file counts are recomputed in
 * full from the model each time. onStop removes the listeners and detaches the view; callbacks
 * read the context field, so they rely on start having set it.
 */
package com.welvitro.ccollab.webclient.reviewsummary.overview;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ScmMaterialsAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummaryChangelistAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class OverviewActivity extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>>
{
  private static final Logger LOGGER = Logger.getLogger(OverviewActivity.class.getName());

  private final IOverviewView view;  
  private final IUnversionedClientSystemGlobals systemGlobals;
  private final IUnversionedClientApiAsync api;
  private final IErrorHandler errorHandler;
  private final PlaceController placeController;
  private IModelRefreshContext<? extends IUnversionedReviewSummary> context = null;
  /**
   * Running totals that stay null until first set. Null is treated as zero when adjusting, so the
   * first batch or the zero-increment in addOverviewListeners creates the value.
   */
  private Integer participantCount;
  private Integer defectCount;
  private boolean isAllowedArchiveReviewInAnyPhase;

  /**
   * Shows the new phase's name on the view whenever the review changes phase.
   */
  private final IReviewMovingOnListener phaseChangeListener = new ReviewMovingOnAdapter()
  {
    @Override
    public void phaseChanged(IReviewMovingOn movingOn, Phase newPhase)
    {
      view.setPhase(newPhase.getName());      
    }
  };
  
  /**
   * New comments can turn an empty overall conversation into a counted chat, so they trigger a
   * full recount; read-state changes only refresh the unread indicator.
   */
  private final IConversationListener conversationListener = new ConversationAdapter() {
    @Override
    public void commentsAdded(IConversation convo, ArrayList<? extends IComment> comments) {
      updateConvoAndFileCounts();
    }
    
    @Override
    public void isReadChanged(IConversation conversation, boolean isRead) {
      updateUnreadIndicator();    
    }
  };
  
  private final ReviewParticipantHelper selfParticipantListener;
  
  /**
   * Attaches changelistListener to each changelist as it is added and detaches it as one is
   * deleted. The cast requires every changelist to be an unversioned one, or a ClassCastException
   * is thrown.
   */
  private final IScmMaterialsListener materialsListener = new ScmMaterialsAdapter() {
    
    @Override
    public void changelistsAdded(IScmMaterials materials,
            List<? extends IReviewSummaryChangelist> addedChangelists) {
      for (IReviewSummaryChangelist changelist : addedChangelists) {
        IUnversionedReviewSummaryChangelist unvChangelist = (IUnversionedReviewSummaryChangelist)changelist;
        unvChangelist.addUnversionedChangelistListener(changelistListener);        
      }
    }
    
    @Override
    public void changelistsDeleted(IScmMaterials materials,
            List<? extends IReviewSummaryChangelist> deletedChangelists) {
      for (IReviewSummaryChangelist changelist : deletedChangelists) {
        IUnversionedReviewSummaryChangelist unvChangelist = (IUnversionedReviewSummaryChangelist)changelist;
        unvChangelist.removeUnversionedChangelistListener(changelistListener);        
      }
    }
  };
  
  /**
   * Conversation-count and file-version changes alter the totals, so they trigger a recount; table
   * and row updates can change what is unread, so they only refresh the indicator.
   */
  private final IUnversionedReviewSummaryChangelistListener changelistListener = new DMUnversionedReviewSummaryChangelistAdapter() {
    
    @Override
    public void numConvosChanged(IUnversionedReviewSummaryChangelist changelist, int numConvos) {
      updateConvoAndFileCounts();
    }
    
    @Override
    public void versionsChanged(IUnversionedReviewSummaryChangelist changelist,
            Map<String, FileModifications> pathToFileModifications) {
      updateConvoAndFileCounts();    
    }
    
    @Override
    public void tableChanged(IUnversionedReviewSummaryChangelist changelist, SafeHtml table) { 
      updateUnreadIndicator();    
    }
    
    @Override
    public void convoRowsAdded(IUnversionedReviewSummaryChangelist changelist,
            LinkedHashMap<String, SafeHtml> rowUpdates) {
      updateUnreadIndicator();    
    }
    
    @Override
    public void overallConvosAdded(IUnversionedReviewSummaryChangelist changelist,
            Map<Integer, SafeHtml> rowUpdates) {
      updateUnreadIndicator();    
    }
    
    @Override
    public void convoRowsChanged(IUnversionedReviewSummaryChangelist changelist,
            Map<String, SafeHtml> rowUpdates) {
      updateUnreadIndicator();    
    }
    
  };
  
  /**
   * Adjusts the running totals by the size of each added or removed batch instead of recounting;
   * for example, 4 participants plus an added batch of 2 shows 6.
   */
  private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter() {
    
    @Override
    public void participantsAdded(IReviewSummary reviewSummary,
            ArrayList<? extends IReviewParticipant> participants) {
      incrementParticipantCount(participants.size());
    }
    
    @Override
    public void participantsRemoved(IReviewSummary reviewSummary,
            ArrayList<? extends IReviewParticipant> participants) {
      decrementParticipantCount(participants.size());
    }
  
    
    @Override
    public void defectLogAdded(IReviewSummary reviewSummary,
            ArrayList<? extends IDefectLogEntry> addedDefectLog) {
      incrementDefectCount(addedDefectLog.size());
    }
    
    @Override
    public void defectLogDeleted(IReviewSummary reviewSummary,
            ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
      decrementDefectCount(deletedDefectLog.size());
    }
  };
  

  /**
   * Registers the listeners that keep the overview counts, state and phase up to date.
   */
  private void addOverviewListeners(IUnversionedReviewSummary model)
  {
      // The listener is registered and init called before the null checks. If init reported
      // existing participants or defects through the listener, the totals are already set and the
      // zero-increment is skipped; otherwise the view shows 0.
      model.addReviewSummaryListener(reviewSummaryListener);
      ReviewSummaryAdapter.init(model, reviewSummaryListener);
      if (participantCount == null) {
        // set the initial count of participants
        incrementParticipantCount(0);
      }
      if (defectCount == null) {
        incrementDefectCount(0);
      }
      
      // get the count of conversations and files from comments, lines and overall comments
      ReviewSummaryAdapter.allHelper(model).allConversations().addConversationListener(conversationListener, false);
      // An initial recount and indicator refresh give the view values before any change event
      // arrives.
      updateConvoAndFileCounts();
      updateUnreadIndicator();
      
      model.addReviewSummaryListener(selfParticipantListener);
      ReviewSummaryAdapter.init(model, selfParticipantListener);
      
      ReviewSummaryAdapter.allHelper(model).allMaterials().addScmMaterialsListener(materialsListener, true);
      
      model.getMovingOn().addMovingOnListener(phaseChangeListener);
      ReviewMovingOnAdapter.init(model.getMovingOn(), phaseChangeListener);
  }


  private void removeOverviewListeners(IUnversionedReviewSummary model)
  {
    ReviewSummaryAdapter.allHelper(model).allConversations().removeConversationListener(conversationListener);
    model.removeReviewSummaryListener(reviewSummaryListener);
    ReviewSummaryAdapter.deInit(model, selfParticipantListener);
    model.removeReviewSummaryListener(selfParticipantListener);
    ReviewSummaryAdapter.allHelper(model).allMaterials().removeScmMaterialsListener(materialsListener);
    model.getMovingOn().removeMovingOnListener(phaseChangeListener);
  }

  
  @Inject
  public OverviewActivity(IUnversionedClientApiAsync api, PlaceController placeController, IErrorHandler errorHandler, IUnversionedClientSystemGlobals globals, IOverviewView view)
  {
    super();
    this.api = api;
    this.placeController = placeController;
    this.errorHandler = errorHandler;
    this.view = view;
    this.systemGlobals = globals;
    
    // Built in the constructor because it needs systemGlobals.getSelf(). Its stateChanged reads
    // the context field, so it depends on start. A null assignment state means the user is not a
    // participant; otherwise the description uses the author role name and whether the phase is
    // COMPLETED.
    selfParticipantListener = new ReviewParticipantHelper(systemGlobals.getSelf()) {
      @Override
      public void stateChanged(AssignmentState assignmentState) {
        IUnversionedReviewSummary model = context.getModel();
        IReviewMovingOn movingOn = model.getMovingOn();
        Phase phase = movingOn.getPhase();
        boolean isReviewCompleted = phase == Phase.COMPLETED;
        String authorRoleName = movingOn.getAuthorRoleName();
        String stateStr = assignmentState == null
                ? "You are not a participant in this Review."
                : "Current state: " + assignmentState.getDescription(authorRoleName, isReviewCompleted);
        view.setState(stateStr);
      }
    };
  }
  
  
  @Override
  public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    // The context must be stored before addOverviewListeners, because that method's initial
    // recount and every listener callback read this field.
    this.context = context;
    view.setPresenter(this);
    addOverviewListeners(context.getModel());
    view.setDefectLabel(systemGlobals.getDefectsLabelPluralCapitalized());
  }

  /**
   * Recounts from scratch: the overall conversation counts as one chat when it has any comments,
   * then each changelist adds its conversation count and its number of modified file paths.
   * Example: a commented overall conversation plus changelists with 3 and 2 conversations and 4
   * and 1 files gives 6 chats and 5 files.
   */
  private void updateConvoAndFileCounts() {
    int numConvos = 0;
    int numFiles = 0;
    // the first convo is the overall convo
    if (!context.getModel().getOverallConversation().getComments().isEmpty()) {      
      numConvos++; // increment by the one conversation
    }
    for (IScmMaterials materials : context.getModel().getMaterials()) {
      for (IReviewSummaryChangelist changelist : materials.getChangelists()) {
        IUnversionedReviewSummaryChangelist unvChangelist = (IUnversionedReviewSummaryChangelist)changelist;
        numConvos += unvChangelist.getNumConvos();
        numFiles += unvChangelist.getPathToFileModifications().size();
      }
    }
    view.setChatCount(numConvos);
    view.setFileCount(numFiles);
  }

  
  /**
   * Adds a signed delta to the total, treating null as 0, and pushes the result to the view;
   * decrement passes the negated size, so 5 participants minus a removed batch of 2 shows 3.
   */
  private void incrementParticipantCount(int number) {
    participantCount = number + (participantCount == null ? 0 : participantCount);
    view.setParticipantCount(participantCount);
  }

  private void decrementParticipantCount(int number) {
    incrementParticipantCount(-number);
  }

  private void incrementDefectCount(int number) {
    defectCount = number + (defectCount == null ? 0 : defectCount);
    view.setDefectCount(defectCount);
  }
  
  private void decrementDefectCount(int number) {
    incrementDefectCount(-number);
  }

  /**
   * The check is handed to context.scheduleJoin as a Runnable, so the overall conversation's read
   * flag is read when that Runnable runs; the indicator is shown when the conversation is not
   * read.
   */
  private void updateUnreadIndicator() {
    context.scheduleJoin(new Runnable() {
      public void run() {        
        boolean areAnyChatsUnread = !context.getModel().getOverallConversation().isRead();
        view.updateUnreadIndicator(areAnyChatsUnread);
      }        
    });
  }
    
  @Override
  public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    // Listeners are removed from the model of the context passed in, and the stored field is
    // cleared only after the view is detached.
    removeOverviewListeners(context.getModel());
    view.setPresenter(null);
    this.context = null;
  }
}
