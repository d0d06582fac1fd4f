/*
 * Keeps one marker for each conversation of the reviewed file that has a coordinate on this side,
 * plus a highlighted marker for the current selection. Once a coordinate mapper is set, a
 * conversation-provider listener adds and removes markers as conversations come and go. A
 * locator-selected handler, registered in start, re-applies the selection for events fired by this
 * activity and, while enabled, by others. Clicks become qualified locators, matched against
 * existing conversations or promoted for the other side, and are fired on the event bus, which
 * loops back into handleLocatorSelected. The markers map and selectedMarker are shared by all
 * these paths, and onStop tears them down.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.LocationConverter;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.mvp.GenericSubActivity;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.IMarker;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

/**
 * Generic handler for coordinate based diff sides.
 * <p>
 * It manages pushpins for the passed in file, syncs with the selected location, and supports
 * setting a promoter function to promote locators coming from the other side into a useful locator
 * for this side.
 */
public abstract class CoordinateDiffSideActivity<M extends CoordinateDiffSideModel, V extends ICoordinateDiffSideView<V, P>,
      P extends CoordinateDiffSideActivity<M, V, P>>
      extends GenericSubActivity<M, V, P> {

    private static final Logger LOGGER = Logger.getLogger(CoordinateDiffSideActivity.class.getName());

    /**
     * Translates between view coordinates and locators; a null coordinate from getCoordinate means
     * the locator has no place on this side and is skipped everywhere.
     */
    public interface CoordinateMapper {
        ILocator toLocator(Coordinate coord);

        Coordinate getCoordinate(ILocator locator);
    }

    private final IConversationProviderListener listener = new ConversationProviderAdapter() {
        // Id of a conversation that was removed while selected; if the next conversationsAdded
        // batch brings a conversation with the same id, it is treated as a move and reselected,
        // and the field is reset after every batch.
        private Integer selectedRemoved = null;

        @Override
        public void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations) {
            for (IConversation convo : newConversations) {
                ILocator locator = convo.getLocator(model.getVersion());
                Coordinate coordinate = coordinateMapper.getCoordinate(locator);
                // Conversations without a coordinate here get neither a marker nor a conversation
                // listener.
                if (coordinate == null)
                    continue;

                Integer commentId = null;
                Integer defectId = null;
                ArrayList<? extends IComment> comments = convo.getComments();
                // The first comment's id wins; defects are only looked at when there are no
                // comments, so at most one of the two ids is non-null.
                if (comments != null && !comments.isEmpty()) {
                    commentId = comments.get(0).getId();
                } else {
                    ArrayList<? extends IDefect> defects = convo.getDefects();
                    if (defects != null && !defects.isEmpty())
                        defectId = defects.get(0).getId();
                }

                IMarker marker = view.addMarker(coordinate, ConversationAdapter.getDebugId(convo), commentId, defectId);
                markers.put(convo, marker);
                convo.addConversationListener(convoListener);
                ConversationAdapter.init(convo, convoListener);

                // Example: conversation 7 is selected and removed, so selectedRemoved is 7; when
                // conversation 7 is re-added at its new place, isMove is true and the selection
                // follows it.
                boolean isMove = selectedRemoved != null && selectedRemoved.equals(convo.getId());
                QualifiedLocator selected = model.getSelectedLocator();
                if (isMove) {
                    handleLocatorSelected(new QualifiedLocator(convo, model.getAfterVersion()), null);
                } else if (selected.isLocated(convo)) {
                    handleLocatorSelected(selected, null);
                }
            }
            selectedRemoved = null;
        }

        @Override
        public void conversationsRemoved(IConversationProvider conversationProvider, ArrayList<? extends IConversation> removedConversations)
        {
            for (IConversation convo : removedConversations) {
                QualifiedLocator selected = model.getSelectedLocator();
                // Recorded before the marker goes away so a re-add in the next batch can be
                // recognised as a move.
                if (selected.isLocated(convo))
                    selectedRemoved = convo.getId();

                IMarker marker = markers.get(convo);
                if (marker != null) {
                    marker.remove();
                    markers.remove(convo);
                }
                convo.removeConversationListener(convoListener);
            }
        }

    };


    private final IConversationListener convoListener = new ConversationAdapter() {
        @Override
        public void userThreadStateChanged(IConversation conversation, UserThreadState userThreadState) {
            // The listener is only registered on conversations that got a marker, so the lookup
            // finds one while it is registered.
            markers.get(conversation).setState(userThreadState);
        }
    };

    private final LocatorSelectedEvent.Handler locatorSelectedHandler = new LocatorSelectedEvent.Handler() {
        public void onLocatorSelected(LocatorSelectedEvent event)
        {
            // Only events fired with this exact activity as source count as its own, such as the
            // one onClick fires.
            boolean isMyEvent = (event.getSource() instanceof CoordinateDiffSideActivity) && (event.getSource() == CoordinateDiffSideActivity.this );
            // With external events turned off, selections from elsewhere are ignored, but this
            // activity's own clicks still update it.
            if (context != null && ( listenToExternalSelectEvents || isMyEvent ) ) {
                handleLocatorSelected(event.getSelectedLocator(), event.getSource());
                event.afterFinishingProcess();
            }
        }
    };

    /**
     * One marker per conversation that has a coordinate on this side; its keys are the
     * conversations carrying convoListener.
     */
    private final Map<IConversation, IMarker> markers = Maps.newHashMap();
    /**
     * Either a marker from markers or a standalone marker made by handleLocatorSelected;
     * membership in markers tells the two apart when the selection changes.
     */
    private IMarker selectedMarker;

    /**
     * A null promoter leaves locators unchanged.
     */
    private Function<ILocator, ILocator> fromOtherSidePromoter;
    private Function<ILocator, ILocator> toOtherSidePromoter;

    protected CoordinateMapper coordinateMapper;

    private IUnversionedClientApiAsync api;
    private IErrorHandler errorHandler;

    private HandlerRegistration locationHandlerRegistration;
    private boolean listenToExternalSelectEvents = true;

    protected CoordinateDiffSideActivity(V view, IUnversionedClientApiAsync api,
          IErrorHandler errorHandler)
    {
        super(view);
        this.api = api;
        this.errorHandler = errorHandler;
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends M> context)
    {
        super.start(eventBus, context);
        // Registered here, before the coordinate mapper may be set, so handleLocatorSelected must
        // cope with a null mapper.
        locationHandlerRegistration = eventBus.addHandler(LocatorSelectedEvent.TYPE, locatorSelectedHandler);
        handleLocatorSelected(model.getSelectedLocator(), null);
    }

    @Override
    public void onStop(IModelRefreshContext<? extends M> context)
    {
        // Listening stops first so no conversation events arrive while the markers are torn down.
        model.getFile().removeConversationProviderListener(this.listener);
        disposeMarkers();
        // A standalone selected marker is not in markers, so disposeMarkers leaves it; it is
        // removed here.
        if(selectedMarker != null){
            selectedMarker.remove();
            selectedMarker = null;
        }
        fromOtherSidePromoter = null;
        this.coordinateMapper = null;
        if (locationHandlerRegistration != null)
            locationHandlerRegistration.removeHandler();

        this.locationHandlerRegistration = null;
        super.onStop(context);
    }

    private void disposeMarkers()
    {
        for (Entry<IConversation, IMarker> entry : markers.entrySet()) {
            IConversation convo = entry.getKey();
            IMarker marker = entry.getValue();
            convo.removeConversationListener(convoListener);
            marker.remove();

            // Only a selected marker that belongs to a conversation is cleared; a standalone one
            // stays referenced.
            if (selectedMarker != null && marker.equals(selectedMarker))
                selectedMarker = null;
        }
        markers.clear();
    }

    public V getView()
    {
        return view;
    }

    /**
     * A non-null mapper starts listening to the file's conversations and re-applies the current
     * selection so it can be drawn; null stops listening and drops the conversation markers.
     */
    protected void setCoordinateMapper(CoordinateMapper coordinateMapper)
    {
        this.coordinateMapper = coordinateMapper;
        if (coordinateMapper != null) {
            model.getFile().addConversationProviderListener(this.listener);
            ConversationProviderAdapter.init(model.getFile(), this.listener);

            QualifiedLocator selectedLocator = model.getSelectedLocator();
            handleLocatorSelected(selectedLocator, null);
        }
        else {
            model.getFile().removeConversationProviderListener(this.listener);
            disposeMarkers();
        }
    }

    public CoordinateMapper getCoordinateMapper(){
        return coordinateMapper;
    }

    public final void setListenToExternalSelectEvents(boolean value){
        this.listenToExternalSelectEvents=value;
    }

    /**
     * Example: on the after side with no conversation at the click, origin and target are both the
     * clicked locator; on a conversation, origin moves to the before version and its locator
     * there. On any other side, the click is the origin and the target is the matching
     * conversation's after-version locator, or the promoted click.
     */
    protected void onClick(Coordinate coordinate)
    {
        if (!checkCoordinateMapper())
            return;

        ILocator currentLocator = coordinateMapper.toLocator(coordinate);

        IVersion originVersion = model.getVersion();
        IVersion version = model.getAfterVersion();

        ILocator originLocator = null, locator = null;
        // The side shows the after version exactly when its version equals the after version.
        if (version.equals(originVersion)) {
            Entry<IConversation, IMarker> entry = findConversationEntry(currentLocator, version.getId());
            if (entry != null && entry.getKey() != null) {
                originVersion = model.getDiffModel().getBeforeVersion();
                locator = currentLocator;
                originLocator = entry.getKey().getLocator(originVersion);
            }
            else
                originLocator = locator = currentLocator;
        }
        else {
            originLocator = currentLocator;
            Entry<IConversation, IMarker> entry = findConversationEntry(currentLocator, originVersion.getId());
            if (entry != null && entry.getKey() != null)
                locator = entry.getKey().getLocator(version);
            else
                locator = promoteToOtherSide(currentLocator);
        }
        LocatorSelectedEvent event = new LocatorSelectedEvent(
              new QualifiedLocator(locator, originLocator, originVersion.getId()));
        // Fired with this activity as source, so its own handler accepts it even with external
        // events off.
        eventBus.fireEventFromSource(event, this);
    }

    /**
     * The comment id is preferred; with both ids null nothing is sent.
     */
    public void movePushpin(Coordinate coordinate, Integer commentId, Integer defectId){
        if (!checkCoordinateMapper())
            return;

        Integer reviewId = context.getModel().getFile().getReviewId();
        Integer versionId = context.getModel().getVersion().getId();
        Location location = LocationConverter.convert(reviewId, versionId, coordinateMapper.toLocator(coordinate));

        // The context wraps the default error handler to refresh the model after the server move.
        AsyncCallback<Void> callback = context.ifActive(context.refreshAfter(errorHandler.defaultError()));
        if (commentId != null) {
            this.api.moveConvoByCommentId(reviewId, versionId, commentId, location, callback);
        } else if (defectId != null){
            this.api.moveConvoByDefectId(reviewId, versionId, defectId, location, callback);
        }
    }

    private boolean checkCoordinateMapper()
    {
        if (coordinateMapper == null) {
            LOGGER.warning("Ignoring click because coordinate mapper not initialized yet");
            return false;
        }
        return true;
    }

    public final void handleLocatorSelected(QualifiedLocator qualifiedLocator, Object source)
    {
        // The previous selection is undone first: a conversation marker is only deselected, a
        // standalone marker is removed.
        if(selectedMarker != null){
            if(markers.values().contains(selectedMarker))
                selectedMarker.setSelected(false);
            else
                selectedMarker.remove();
            selectedMarker = null;
        }

        IVersion sideVersion = model.getVersion();
        ILocator locator = null;
        // Conversations are matched by their locator in the origin version, not in this side's
        // version (QualifiedLocator.isLocated, which tells apart those with no place there).
        Entry<IConversation, IMarker> entry = null;
        // The first matching conversation in the map's iteration order wins.
        for (Entry<IConversation, IMarker> candidate : markers.entrySet())
            if (entry == null && qualifiedLocator.isLocated(candidate.getKey()))
                entry = candidate;
        if(entry != null) {
            selectedMarker = entry.getValue();
            locator = entry.getKey().getLocator(sideVersion);

        }
        // No conversation matched, so the locator for this side comes from the qualified locator
        // itself.
        if (selectedMarker == null) {
            // On the after side, the origin locator is used when its version is this side's,
            // otherwise the after-side locator; on another side, the origin locator if it matches,
            // else the promoted after-side locator.
            if (model.getAfterVersion().equals(model.getVersion()))
                if (model.getVersion().getId() == qualifiedLocator.getOriginVersionId()) {
                    locator = qualifiedLocator.getOriginLocator();
                }
                else {
                    locator = qualifiedLocator.getLocator();
                }
            else if (model.getVersion().getId() == qualifiedLocator.getOriginVersionId())
                locator = qualifiedLocator.getOriginLocator();
            else
                locator = promoteLocator(qualifiedLocator.getLocator());

            // Returning here leaves nothing selected, since the earlier selection was already
            // cleared.
            if (coordinateMapper == null)
                return;

            Coordinate coordinate = coordinateMapper.getCoordinate(locator);
            if (coordinate == null)
                return;

            // Standalone marker with no comment or defect id; it is removed on the next selection
            // change.
            selectedMarker = view.addMarker(coordinate, "selected", null, null);
        }
        selectedMarker.setSelected(true);

        // Example: a click here (source is this) does not scroll; an event from the other
        // coordinate side scrolls only if this view has side scroll; null or non-coordinate
        // sources always scroll.
        boolean scroll = !(source instanceof CoordinateDiffSideActivity)
              || (view.hasSideScroll() && source != this);
        if (scroll && coordinateMapper != null) {
            Coordinate coordinate = coordinateMapper.getCoordinate(locator);
            if (coordinate != null)
                view.scrollToCenter(coordinate.getX(), coordinate.getY());
        }
    }

    /**
     * Maps a locator from the other side onto this side, used when nothing on this side matches
     * the selection.
     */
    protected final ILocator promoteLocator(ILocator locator)
    {
        if (fromOtherSidePromoter == null)
            return locator;
        return fromOtherSidePromoter.apply(locator);
    }

    /**
     * Used by onClick on a side that is not the after version to build the after-side locator.
     */
    private ILocator promoteToOtherSide(ILocator locator)
    {
        if (toOtherSidePromoter == null)
            return locator;
        return toOtherSidePromoter.apply(locator);
    }

    /**
     * Returns the first entry whose conversation has exactly this locator in the given version, or
     * null.
     */
    private Entry<IConversation, IMarker> findConversationEntry(ILocator locator, int versionId)
    {
        for (Entry<IConversation, IMarker> entry : markers.entrySet()) {
            if (locator.equals(entry.getKey().getLocator(versionId)))
                return entry;
        }
        return null;
    }

    /**
     * Set the promote function, which takes a locator from the other side and
     * returns an equivalent locator on this side.
     */
    public void setPromoter(Function<ILocator, ILocator> function)
    {
        this.fromOtherSidePromoter = function;
    }

    /**
     * Set the function that takes a locator on this side and returns the equivalent locator on the
     * other side.
     */
    public void setOtherSidePromoter(Function<ILocator, ILocator> function)
    {
        this.toOtherSidePromoter = function;
    }

}
