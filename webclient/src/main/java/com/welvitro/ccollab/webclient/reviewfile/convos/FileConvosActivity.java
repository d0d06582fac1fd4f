/*
 * Presents a review file's conversation list and keeps it in sync with the model and the event
 * bus. start stores the context, builds a sub-context for the file, and wires the view, link
 * factories, the new-conversation activity, listeners and saved filter states; onStop undoes this
 * and clears the context, so other calls depend on start having run. The provider listener adds
 * conversations to the view, and render builds a FileConvoActivity for each one, tracked in
 * renderedConvoActivities. Expand states and the participant filter are kept in local settings and
 * pushed to every rendered activity.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFileListener;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.hasvalue.HasValues;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileModel;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.FileConvoActivity;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.IFileConvoView;
import com.welvitro.ccollab.webclient.reviewfile.convos.newconvo.NewConvoActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.DocumentDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.ImageDiffActivity;
import com.welvitro.collections.SortedLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * File conversations have a collection view and individual views.
 * Each individual view has its own activity (i.e. FileConvoActivity), and we render one for
 * each conversation in the collection view.
 */
public class FileConvosActivity
        extends AbstractSubActivity<IModelRefreshContext<? extends IReviewFileModel>>
        implements IFileConvosView.IFileConvosPresenter<IConversation> {

    /**
     * Stored value has the form "reviewId|userId", written by setSelectedParticipantId and parsed
     * by getSelectedParticipantId.
     */
    private final String FILTERED_USER_ID__KEY = "FILTERED_USER_ID";
    /**
     * Filled by render and drained when conversations are removed or in onStop; expandConvos
     * pushes new states to every entry.
     */
    private final Map<IConversation, FileConvoActivity> renderedConvoActivities = Maps.newHashMap();

    private final IUnversionedClientApiAsync api;
    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IErrorHandler errorHandler;
    private final IHtmlLinkifier linkifier;
    private final ILocalSettings localSettings;
    private final IFileConvosView<IConversation> view;
    private final FileConvoActivity.IFileConvoActivityFactory convoActivityFactory;
    /**
     * Holds the line-number factory made in start and one factory per linkable added conversation,
     * so onStop can unregister and dispose each.
     */
    private final List<AbstractLocationLinkFactory> locationLinkFactories = Lists.newArrayList();

    /**
     * Set in start and nulled in onStop, so methods that read the model only work between those
     * calls.
     */
    private IModelRefreshContext<? extends IReviewFileModel> context;
    private EventBus eventBus;
    private AbstractDiffActivity diffActivity;
    private NewConvoActivity newConvoActivity;

    private final IUnversionedReviewFileListener reviewFileListener = new IUnversionedReviewFileListener() {
        @Override
        public void reviewParticipantsChanged(IReviewFile reviewFile, List<IUser> participants) {

            // 0 means no participant filter, which getSelectedParticipantId also returns when
            // nothing is stored for this review.
            int selectedParticipantId = getSelectedParticipantId();
            if(selectedParticipantId>0) {
                boolean participantExists = false;
                for (IUser user : participants)
                    if(user.getId()==selectedParticipantId) {
                        participantExists = true;
                        break;
                    }

                // The filtered user has left the review, so the filter is cleared and the current
                // expand states are applied again to every rendered conversation without it.
                if (!participantExists) {
                    setSelectedParticipantId(0);
                    expandConvos(expandStates);
                }
            }

            // The view's participant list is refreshed whether or not the filter changed.
            view.setReviewParticipantList(participants);
        }
    };


    private final IConversationListener convoListener = new ConversationAdapter() {

        @Override
        public void isReadChanged(IConversation conversation, boolean isRead) {
            // Read state decides whether any unread conversation is left, so the mark-all-read
            // button is re-evaluated.
            updateMarkAllReadButton();
        }
    };

    private final IConversationProviderListener convoProviderListener = new ConversationProviderAdapter() {
        // id of a removed conversation that was selected, re-selected when it is added again
        private Integer selectedRemoved = null;
        
        @Override
        public void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations) {

            // link factories for every locator except line locators and unlabeled label locators
            if (linkifier.isEnabled()) {
                // Locators are taken for the model's current version, and each factory is tied to
                // that version.
                IVersion currentVersion = context.getModel().getVersion();
                for (IConversation convo : newConversations) {
                    ILocator locator = convo.getLocator(currentVersion);
                    if (locator.getType() == LocatorType.LINE ||
                            (locator.getType() == LocatorType.LABEL && Strings.isNullOrEmpty(((LabelLocator) locator).getLabel()))) {
                        continue;
                    }
                    // Tracked in locationLinkFactories as well, because onStop must remove it from
                    // the linkifier and dispose it.
                    LocationLinkFactory linkFactory = new LocationLinkFactory(locator, eventBus, currentVersion);
                    linkifier.addLinkFactory(linkFactory, context);
                    locationLinkFactories.add(linkFactory);
                }
            }

            view.addConvos(newConversations);
            for (IConversation convo : newConversations) {
                convo.addConversationListener(convoListener);
                // If a conversation removed earlier had been selected, the re-added one with the
                // same id is selected and revealed.
                if (selectedRemoved != null && selectedRemoved.equals(convo.getId())) {
                    view.selectAndReveal(new QualifiedLocator(convo, context.getModel().getVersion()), true);
                }
            }
            updateMarkAllReadButton();
            // Cleared after every batch, even with no match, so an old id cannot cause a later
            // selection.
            selectedRemoved = null;
        }

        @Override
        public void conversationsRemoved(IConversationProvider conversationProvider, ArrayList<? extends IConversation> removedConversations) {

            // no list of removed conversations: reload the page
            if (removedConversations == null) {
                WebClientUtils.reloadBrowser();
                return;
            }

            for (IConversation convo : removedConversations) {
                convo.removeConversationListener(convoListener);
                // A true result marks this conversation's id for re-selection when it is added
                // again.
                if (view.removeConvo(convo)) {
                    selectedRemoved = convo.getId();
                }
                FileConvoActivity convoPresenter = renderedConvoActivities.remove(convo);
                if (convoPresenter != null) {
                    // Stopped with convoContext, the same context render started it with.
                    convoPresenter.onStop(convoContext);
                }
            }
        }
    };
    /**
     * Empty until start loads the saved states; render and expandConvos apply whatever is set
     * here.
     */
    private Set<FileConvoState> expandStates = Collections.emptySet();
    private HandlerRegistration eventBusHandlerRegistration = null;
    private final LocatorSelectedEvent.Handler selectionChangedListener = new LocatorSelectedEvent.Handler() {

        @Override
        public void onLocatorSelected(final LocatorSelectedEvent event) {
            QualifiedLocator selected = event.getSelectedLocator();
            // Selections made from a conversation's own activity are selected in the list without
            // revealing it.
            boolean reveal = !(event.getSource() instanceof FileConvoActivity);
            view.selectAndReveal(selected, reveal);
        }
    };

    /**
     * Created in start as a sub-context of the file; used for every per-conversation activity.
     */
    private IModelRefreshContext<? extends IReviewFile> convoContext;

    /**
     * Returns null when marking all read is allowed, otherwise the reason shown. Checks go in
     * order: the system setting, the file's own reason, then whether the overall conversation or
     * any file conversation is unread.
     */
    private String getWhyNotAllowedToMarkAllRead() {
        if (!systemGlobals.getAllowMarkAllRead()) {
            return "Your administrator has disabled this feature";
        }

        IConversationProvider model = context.getModel().getFile();
        String whyNot = model.getWhyNotAllowedToMarkRead();
        if (!Strings.isNullOrEmpty(whyNot)) {
            return whyNot;
        }

        // an unread overall conversation can be marked read
        if (!model.getOverallConversation().isRead()) {
            return null;
        }

        // so can any unread conversation in the file
        for (IConversation convo : model.getConversations()) {
            if (!convo.isRead()) {
                return null;
            }
        }

        return "There are no unread conversations";
    }

    private void updateMarkAllReadButton() {
        view.setWhyNotAllowedToMarkAllRead(getWhyNotAllowedToMarkAllRead());
    }

    @Inject
    public FileConvosActivity(
            IUnversionedClientApiAsync api,
            IUnversionedClientSystemGlobals systemGlobals,
            IErrorHandler errorHandler,
            IHtmlLinkifier linkifier,
            ILocalSettingsFactory localSettingsFactory,
            IFileConvosView<IConversation> view,
            FileConvoActivity.IFileConvoActivityFactory convoActivityFactory,
            NewConvoActivity activity) {

        this.api = api;
        this.systemGlobals = systemGlobals;
        this.errorHandler = errorHandler;
        this.linkifier = linkifier;
        // Settings are obtained for this class; both the filter states and the participant filter
        // are saved there.
        this.localSettings = localSettingsFactory.getLocalSettings(FileConvosActivity.class);
        this.view = view;
        this.convoActivityFactory = convoActivityFactory;
        newConvoActivity = activity;

        view.setDefectsLabelPlural(systemGlobals.getDefectsLabelPlural());
    }

    /**
     * A checked toggle yields its state and an unchecked one yields null; getConvoRelativeTo drops
     * the nulls.
     */
    private static HasValue<FileConvoState> toFileConvoStateOrNull(HasValue<Boolean> filter, final FileConvoState convoState) {
        return HasValues.transform(filter, new Function<Boolean, FileConvoState>() {
            @Override
            public FileConvoState apply(@Nonnull Boolean filterValue) {
                if (filterValue) {
                    return convoState;
                }
                return null;
            }
        });
    }

    @Override
    public QualifiedLocator getLocator(IConversation convo) {
        return new QualifiedLocator(convo, context.getModel().getVersion());
    }

    @Override
    public boolean isLocated(IConversation convo, QualifiedLocator locator) {
        return locator.isLocated(convo);
    }

    @Override
    public void updateSelectedLocator(QualifiedLocator locator) {
        context.getModel().setSelectedLocator(locator);
    }

    @Override
    public IFileConvoView render(final IConversation convo) {
        // The activity gets the model's current and before versions and ordering; it is then
        // started with convoContext and given the current expand states and participant filter, so
        // it matches the ones already shown.
        FileConvoActivity convoActivity = convoActivityFactory.create(convo, context.getModel().getVersion(), context.getModel().getBeforeVersion(), context.getModel().isOrdered());
        convoActivity.start(eventBus, convoContext);
        convoActivity.setExpanded(expandStates, getSelectedParticipantId());
        renderedConvoActivities.put(convo, convoActivity);
        return convoActivity.getView();
    }

    @Override
    public String getDebugId(final IConversation convo) {
        return ConversationAdapter.getDebugId(convo);
    }

    /**
     * Returns the locator of the conversation immediately before or after the specified location,
     * depending on the direction (forward vs. backward), among the conversations whose toggles are checked
     */
    public QualifiedLocator getConvoRelativeTo(QualifiedLocator baseline, boolean forward, IReviewFileView reviewFileView) {

        // Six toggles merged into one list holding each toggle's state, or null where unchecked.
        HasValue<List<FileConvoState>> navOptions = HasValues.merge(Arrays.asList(
                toFileConvoStateOrNull(view.getAcceptedToggle(), FileConvoState.ACCEPTED),
                toFileConvoStateOrNull(view.getExternalDefectsToggle(), FileConvoState.EXTERNAL_DEFECTS),
                toFileConvoStateOrNull(view.getFixedDefectsToggle(), FileConvoState.FIXED_DEFECTS),
                toFileConvoStateOrNull(view.getOpenDefectsToggle(), FileConvoState.OPEN_DEFECTS),
                toFileConvoStateOrNull(view.getCommentsToggle(), FileConvoState.READ),
                toFileConvoStateOrNull(view.getUnreadToggle(), FileConvoState.UNREAD)
        ));
        // The EnumSet keeps only non-null entries, so unchecked toggles add nothing.
        HasValue<EnumSet<FileConvoState>> navFileConvoStates = HasValues.transform(navOptions, new Function<List<FileConvoState>, EnumSet<FileConvoState>>() {
            @Override
            public EnumSet<FileConvoState> apply(List<FileConvoState> filters) {
                EnumSet<FileConvoState> states = EnumSet.noneOf(FileConvoState.class);
                for (FileConvoState filter : filters) {
                    if (filter != null) {
                        states.add(filter);
                    }
                }
                return states;
            }
        });

        // take a copy so the overall conversation can be added
        List<IConversation> convos = Lists.newArrayList(context.getModel().getFile().getConversations());
        // The overall conversation is included, so it can also be a navigation stop.
        convos.add(context.getModel().getFile().getOverallConversation());

        // filter out anything that is not checked in the toggles
        EnumSet<FileConvoState> filter = navFileConvoStates.getValue();
        List<IConversation> filteredConvos = Lists.newArrayListWithCapacity(convos.size());
        for (IConversation convo : convos) {
            // A conversation stays only if the state FileConvoState.from derives from its thread
            // state and unread flag is among the checked states.
            if (filter.contains(FileConvoState.from(convo.getUserThreadState(), !convo.isRead()))) {
                filteredConvos.add(convo);
            }
        }

        // bail out early on empty
        if (filteredConvos.isEmpty()) {
            return null;
        }

        // Each filtered conversation is mapped to its locator in the current version.
        List<QualifiedLocator> locators = Lists.transform(filteredConvos, new Function<IConversation, QualifiedLocator>() {
            @Override
            public QualifiedLocator apply(IConversation convo) {
                return new QualifiedLocator(convo, context.getModel().getVersion());
            }
        });

        // copy the transformed view so it can be sorted, each place once (a started overall conversation is listed too)
        locators = Lists.newArrayList(Sets.newLinkedHashSet(locators));
        // Uses QualifiedLocator's natural order; the SortedLists calls below depend on this order.
        Collections.sort(locators);

        if (baseline != null) {
            if (forward) {
                // With sorted locators [A, B, C] and baseline B, going forward gives C and going
                // backward gives A. With no baseline, forward returns A and backward returns C.
                locators = SortedLists.subListGreaterThan(locators, baseline);
                // skip the baseline itself
                if (!locators.isEmpty() && locators.get(0).equals(baseline)) {
                    locators = locators.subList(1, locators.size());
                }
            } else {
                locators = SortedLists.subListLessThan(locators, baseline);
            }
        }

        // again bail on empty
        if (locators.isEmpty()) {
            return null;
        }

        if (forward) {
            return locators.get(0);
        } else {
            return locators.get(locators.size() - 1);
        }
    }

    @Override
    public void markAllRead() {

        IConversationProvider model = context.getModel().getFile();
        // The overall conversation comes first, then the file's conversations; only unread ones
        // are kept.
        Iterable<? extends IConversation> convos = Iterables.concat(Collections.singleton(model.getOverallConversation()), model.getConversations());
        Iterable<? extends IConversation> unreadConvos = Iterables.filter(convos, new Predicate<IConversation>() {
            @Override
            public boolean apply(IConversation convo) {
                return !convo.isRead();
            }
        });

        ArrayList<Integer> unreadConvoIds = Lists.newArrayList(Iterables.transform(unreadConvos, new Function<IConversation, Integer>() {
            @Override
            public Integer apply(IConversation convo) {
                // the first comment's id identifies the conversation
                return ((IComment) convo.getComments().get(0)).getId();
            }
        }));

        // The id list is sent even when it is empty; the callback is built by context.refreshAfter
        // around the default error handler.
        api.markConversationsRead(unreadConvoIds, context.refreshAfter(errorHandler.defaultError()));
    }

    public void setDiffActivity(AbstractDiffActivity diffActivity) {
        this.diffActivity = diffActivity;
    }

    @Override
    public void expandConvos(Set<FileConvoState> expandStates) {
        // Stored so that conversations rendered later get the same states.
        this.expandStates = expandStates;

        for (FileConvoActivity convoPresenter : renderedConvoActivities.values()) {
            convoPresenter.setExpanded(expandStates, getSelectedParticipantId());
        }

        for (FileConvoState state : FileConvoState.values()) {
            // Each state is saved as a boolean under its enum name; start reads these back,
            // defaulting to true.
            localSettings.save(state.name(), expandStates.contains(state));
        }
    }

    @Override
    public void setToolbarListener(IFileConvosView.IFileConvosToolbarListener listener) {
        view.setToolbarListener(listener);
    }

    @Override
    public void setMarkersVisible(boolean showMarker) {
        // Only document and image diff activities take marker visibility; any other diff activity,
        // or none, ignores the call.
        if (diffActivity instanceof DocumentDiffActivity) {
            ((DocumentDiffActivity) diffActivity).setMarkersVisible(showMarker);
        } else if (diffActivity instanceof ImageDiffActivity) {
            ((ImageDiffActivity) diffActivity).setMarkersVisible(showMarker);
        }
    }

    @Override
    public int getSelectedParticipantId() {
        String filteredUserIdStr = localSettings.load(FILTERED_USER_ID__KEY);
        int reviewId = context.getModel().getFile().getReviewId();

        // Example: with reviewId 42, a stored "42|7" gives 7. A stored "41|7" belongs to another
        // review and gives 0.
        if(filteredUserIdStr!=null && filteredUserIdStr.startsWith(reviewId+"|")) {
            return Integer.parseInt(filteredUserIdStr.substring((reviewId+"|").length()));
        }

        return 0;
    }

    @Override
    public void setSelectedParticipantId(int userId) {
        int reviewId = context.getModel().getFile().getReviewId();
        // Prefixing the review id keeps a filter from one review from applying to another.
        String value = reviewId + "|" + userId;
        localSettings.save(FILTERED_USER_ID__KEY, value);
    }

    public void shortcutCreateComment() {
        view.shortcutCreateComment();
    }

    public void shortcutCreateDefect() {
        view.shortcutCreateDefect();
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IReviewFileModel> context) {
        this.eventBus = eventBus;
        this.context = context;

        IUnversionedReviewFile file = context.getModel().getFile();
        // This sub-context is what each rendered conversation activity and conversationsRemoved
        // use.
        convoContext = new SubModelRefreshContext<>(context, file);

        // The presenter is set before conversations are added, since the view calls back into it.
        view.setPresenter(this);

        view.setReviewParticipantList(file.getParticipants());

        if (linkifier.isEnabled()) {
            // The line-number factory is added only when linkification is on; it is tracked so
            // onStop can dispose it.
            LineNumberLinkFactory lineNumberLinkFactory = new LineNumberLinkFactory(eventBus, context.getModel().getVersion());
            linkifier.addLinkFactory(lineNumberLinkFactory, context);
            locationLinkFactories.add(lineNumberLinkFactory);
        }

        newConvoActivity.start(eventBus, context);

        // The listener is registered before init, and it handles add and remove events for this
        // file.
        file.addConversationProviderListener(convoProviderListener);
        ConversationProviderAdapter.init(file, convoProviderListener);

        eventBusHandlerRegistration = eventBus.addHandler(LocatorSelectedEvent.TYPE, selectionChangedListener);
        // Applies the model's current selection right away, so the view starts in step with the
        // model.
        selectionChangedListener.onLocatorSelected(new LocatorSelectedEvent(context.getModel().getSelectedLocator()));

        // this is for the filtering toggles
        expandStates = EnumSet.allOf(FileConvoState.class);
        for (FileConvoState state : FileConvoState.values()) {
            if (!localSettings.load(state.name(), true)) {
                expandStates.remove(state);
            }
        }
        // The toggles show the restored states; render applies them to each conversation.
        view.updateConvoToggles(expandStates);
        
        file.addUnversionedReviewFileListener(reviewFileListener);
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IReviewFileModel> context) {
        // Listeners are removed from the file of the context passed in.
        IUnversionedReviewFile file = context.getModel().getFile();

        file.removeConversationProviderListener(convoProviderListener);
        file.removeUnversionedReviewSummaryListener(reviewFileListener);

        newConvoActivity.onStop(context);

        for (FileConvoActivity convoPresenter : renderedConvoActivities.values()) {
            convoPresenter.onStop(convoContext);
        }
        // Each rendered activity is stopped before the map is cleared.
        renderedConvoActivities.clear();

        eventBusHandlerRegistration.removeHandler();
        // The handler is removed and the presenter is detached, so no bus event or view callback
        // reaches this activity after stop.
        eventBusHandlerRegistration = null;
        view.setPresenter(null);

        if (linkifier.isEnabled()) {
            for (AbstractLocationLinkFactory linkFactory : locationLinkFactories) {
                linkifier.removeLinkFactory(linkFactory);
                // dispose also takes the factory out of the static registry, so clicking one of
                // its old links throws instead of firing an event.
                linkFactory.dispose();
            }
            locationLinkFactories.clear();
        }

        // Dropping the context marks the activity as stopped until start runs again.
        context = null;
    }

}
