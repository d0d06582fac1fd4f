/*
 * Presents one conversation of the open file on one version, and is made per conversation by the
 * assisted factory. The constructor wires the header click. start binds the view, fills in the
 * title, origin link, defects label and state, and listens to the conversation's read and thread
 * state so the state icon follows it; on documents and images it also makes the conversation
 * draggable. onStop undoes each of these steps. The event bus is held only between start and
 * onStop.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.convo.AbstractConvoActivity;
import com.welvitro.ccollab.webclient.common.convo.convodefectlog.ConvoDefectLogActivity;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormActivity;
import com.welvitro.ccollab.webclient.common.convo.convolog.ConvoLogActivity;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;

import java.util.Set;

/**
 * Presents one conversation of the open file: its location as title and link, its state icon,
 * whether it is shown expanded, and its comments, form and defects (through the common
 * conversation activities). A click on its header selects its location; on documents and images
 * it can be dragged onto another place.
 */
public class FileConvoActivity extends AbstractConvoActivity<IReviewFile>
		implements IAbstractFileConvoPresenter, IAbstractFileConvoView.IPresenter
{
	public interface IFileConvoActivityFactory
	{
		FileConvoActivity create(IConversation convo, @Assisted("version") IVersion version,
				@Assisted("beforeVersion") IVersion beforeVersion, boolean ordered);
	}

	private final IFileConvoView view;
	private final IUnversionedClientSystemGlobals systemGlobals;
	private final AppPlaceHistoryMapper placeHistoryMapper;
	private final IConversation convo;
	private final IVersion version;
	private final IVersion beforeVersion;
	/**
	 * getTitle uses this to label a conversation begun on the before version: true gives "
	 * (before)" and false gives " (after)".
	 */
	private final boolean ordered;

	/**
	 * Both changes can alter the result of getState, so each one redraws the state icon.
	 */
	private final IConversationListener convoListener = new ConversationAdapter()
	{
		@Override
		public void isReadChanged(IConversation conversation, boolean isRead)
		{
			updateState();
		}

		@Override
		public void userThreadStateChanged(IConversation conversation, UserThreadState userThreadState)
		{
			updateState();
		}
	};

	/**
	 * Non-null only between start and onStop; header clicks check it, so clicks outside that time
	 * fire nothing.
	 */
	private EventBus eventBus;
	/**
	 * Kept so onStop can remove the drag handler; it stays null where the file type is not
	 * draggable.
	 */
	private HandlerRegistration dragStartRegistration;

	@Inject
	public FileConvoActivity(IFileConvoView view,
			ConvoLogActivity.IConvoLogActivityFactory convoLogFactory,
			ConvoFormActivity.IConvoFormActivityFactory formFactory,
			ConvoDefectLogActivity.IConvoDefectLogActivityFactory defectLogFactory,
			IUnversionedClientSystemGlobals systemGlobals,
			AppPlaceHistoryMapper placeHistoryMapper,
			@Assisted IConversation convo,
			@Assisted("version") IVersion version,
			@Assisted("beforeVersion") IVersion beforeVersion,
			@Assisted boolean ordered)
	{
		super(view.getConvoView(), convoLogFactory, formFactory, defectLogFactory);
		this.view = view;
		this.systemGlobals = systemGlobals;
		this.placeHistoryMapper = placeHistoryMapper;
		this.convo = convo;
		this.version = version;
		this.beforeVersion = beforeVersion;
		this.ordered = ordered;

		// The header handler lives as long as the view, which belongs to this activity alone.
		view.addHeaderHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				if (FileConvoActivity.this.eventBus != null)
				{
					// The event carries this conversation's locator on the shown version, with
					// this activity as its source.
					FileConvoActivity.this.eventBus.fireEventFromSource(new LocatorSelectedEvent(getLocator()), FileConvoActivity.this);
				}
			}
		});
	}

	@Override
	protected IConversation getConvo(IReviewFile model)
	{
		// The model is not consulted: the conversation is the one given to the factory.
		return convo;
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IReviewFile> context)
	{
		// What the form and the log write goes to the place of the conversation on the shown version.
		convoForm.setCurrentVersion(version);
		convoLog.setCurrentVersion(version);
		super.start(eventBus, context);
		this.eventBus = eventBus;

		view.setPresenter(this);
		view.setConvoTitle(getTitle());
		// The origin link is set only where the conversation records an origin version; it points
		// to the conversation's origin place on that version within the same review.
		if (convo.getOriginVersionId() != null)
		{
			ReviewFilePlace place = new ReviewFilePlace(context.getModel().getReviewId(), convo.getOriginVersionId(),
					convo.getOriginLocator(), false);
			view.setUri(UriUtils.fromString("#" + placeHistoryMapper.getToken(place)));
		}
		view.setDefectsLabel(systemGlobals.getDefectsLabelPlural());
		// Draws the first state before the listener is added, so the icon is right even if no
		// change ever arrives.
		updateState();

		convo.addConversationListener(convoListener);

		// Conversations can be moved by dropping them on a place of a document or an image.
		FileType fileType = version.getFileType();
		boolean draggable = fileType == FileType.DOCUMENT || fileType == FileType.IMAGE;
		view.setDraggable(draggable);
		if (draggable)
		{
			dragStartRegistration = view.addDragStartHandler(new DragStartHandler()
			{
				@Override
				public void onDragStart(DragStartEvent event)
				{
					// The drop target gets the version id plus the id of the first comment, or
					// else of the first defect; a conversation with neither sends the version id
					// alone.
					event.setData("versionId", String.valueOf(FileConvoActivity.this.version.getId()));
					if (!convo.getComments().isEmpty())
					{
						event.setData("commentId", String.valueOf(((IComment) convo.getComments().get(0)).getId()));
					}
					else if (!convo.getDefects().isEmpty())
					{
						event.setData("defectId", String.valueOf(convo.getDefects().get(0).getId()));
					}
				}
			});
		}
	}

	@Override
	public void onStop(IModelRefreshContext<? extends IReviewFile> context)
	{
		// The listener and the drag handler are removed so a stopped activity no longer reacts;
		// clearing the registration lets a later start add a fresh one.
		super.onStop(context);
		convo.removeConversationListener(convoListener);
		if (dragStartRegistration != null)
		{
			dragStartRegistration.removeHandler();
			dragStartRegistration = null;
		}
		// Detaching the presenter and the bus leaves the view with no link back to this activity.
		view.setPresenter(null);
		eventBus = null;
	}

	/**
	 * Shows the conversation open where its state is among the given ones and, with a participant
	 * chosen (a non-zero user id), where that participant wrote in it.
	 */
	public void setExpanded(Set<FileConvoState> expandStates, int participantId)
	{
		// Example: with the state in expandStates and participantId 5, the view expands only where
		// some comment's creator has id 5. Comments without a creator never count, and a state not
		// in the set stays collapsed for any participant.
		boolean expanded = expandStates.contains(getState());
		if (expanded && participantId != 0)
		{
			expanded = false;
			for (IComment comment : convo.getComments())
			{
				if (comment.getCreator() != null && comment.getCreator().getId() == participantId)
				{
					expanded = true;
					break;
				}
			}
		}
		view.setExpanded(expanded);
	}

	@Override
	public IFileConvoView getView()
	{
		return view;
	}

	@Override
	public QualifiedLocator getLocator()
	{
		// A new locator on each call, built from the conversation and the version this activity
		// shows.
		return new QualifiedLocator(convo, version);
	}

	private FileConvoState getState()
	{
		// The state combines the user's thread state with whether the conversation is unread.
		return FileConvoState.from(convo.getUserThreadState(), !convo.isRead());
	}

	private void updateState()
	{
		view.setConvoState(getState());
	}

	/**
	 * The location on the shown version; a conversation begun on the other version of the diff
	 * says which one that is.
	 */
	private String getTitle()
	{
		String title = convo.getLocator(version).toString();
		Integer originVersionId = convo.getOriginVersionId();
		// Example: origin version 7, shown version 9, before version 7 and ordered true give the
		// locator text plus " (before)". An origin on the shown version, no origin at all, or no
		// before version leave the title plain.
		if (originVersionId != null && originVersionId != version.getId() && beforeVersion != null
				&& originVersionId == beforeVersion.getId())
		{
			title += ordered ? " (before)" : " (after)";
		}
		return title;
	}
}
