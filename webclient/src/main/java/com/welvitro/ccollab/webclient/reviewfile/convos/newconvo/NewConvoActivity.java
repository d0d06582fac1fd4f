/*
 * Presents the form for starting a new conversation on the selected part of a file. start binds
 * the base form presenter to the file's sub-context, listens for locator-selected events and
 * primes that listener once with the model's current selection, then chooses by file type whether
 * a typed label may be used and which prompt to show. The current locator changes either through
 * outside selection events or through labelChanged, which broadcasts its own event with this
 * activity as the source. When the form is submitted, getLocation and getPlace turn that locator
 * into the new conversation's location and the place to show.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.newconvo;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.LocationConverter;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.activity.SubActivity;
import com.welvitro.ccollab.webclient.common.convo.convoform.AbstractConvoFormPresenter;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormPresenter;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileModel;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.IAbstractFileConvoPresenter;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.IAbstractFileConvoView;

/**
 * Presenter for new conversations in the File Conversations Area of the Review File Activity
 */
public class NewConvoActivity extends AbstractConvoFormPresenter implements SubActivity<IModelRefreshContext<? extends IReviewFileModel>>, IAbstractFileConvoView.IPresenter, IAbstractFileConvoPresenter
{
	private final LocatorSelectedEvent.Handler selectionChangedListener = new LocatorSelectedEvent.Handler()
	{
		@Override
		public void onLocatorSelected(LocatorSelectedEvent event)
		{
			// Events this activity fired itself from labelChanged are skipped, so the label the
			// user typed is not overwritten by its own echo.
			if (event.getSource() != NewConvoActivity.this)
			{
				locator = event.getSelectedLocator();
				String titleSuffix = "";
				// A locator whose origin version is not the version on screen gets the locator
				// text followed by " (before)", for example when the selection comes from an
				// earlier version in a diff.
				if (locator.getOriginVersionId() != context.getModel().getVersion().getId())
				{
					titleSuffix = " (before)";
				}
				view.setLocation(locator.getOriginLocator().toString() + titleSuffix);
				// Null means the selection itself is valid, so only the model's permission reasons
				// can disable buttons.
				updateButtons(null);
			}
		}
	};

	private final INewConvoView view;
	/** Locator the new conversation will be attached to. */
	private QualifiedLocator locator;
	/**
	 * Set in start and cleared in onStop; labelChanged needs it, so it works only while the
	 * activity is started.
	 */
	private EventBus eventBus;
	private IModelRefreshContext<? extends IReviewFileModel> context;

	@Inject
	public NewConvoActivity(
			INewConvoView view,
			DefectFormPresenter.IDefectFormPresenterFactory defectFormPresenterFactory,
			IUnversionedClientSystemGlobals systemGlobals,
			IUnversionedClientApiAsync api,
			IErrorHandler errorHandler,
			AppPlaceHistoryMapper placeHistoryMapper)
	{
		// The base presenter drives the view's embedded comment form.
		super(view.getForm(), defectFormPresenterFactory, systemGlobals, api, errorHandler, placeHistoryMapper);
		this.view = view;
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IReviewFileModel> context)
	{
		// getContext() in updateButtons and getLocation reads this bound context, and those
		// methods cast its model to IConversationProvider.
		super.bind(new SubModelRefreshContext<>(context, context.getModel().getFile()));

		this.eventBus = eventBus;
		this.context = context;
		this.locator = context.getModel().getSelectedLocator();

		view.setPresenter(this);
		eventBus.addHandler(LocatorSelectedEvent.TYPE, selectionChangedListener);
		// Must follow the field assignments, because the handler reads context and view. A newly
		// built event has not been fired from this activity, so the source check passes and the
		// handler fills in the location text and button states.
		selectionChangedListener.onLocatorSelected(new LocatorSelectedEvent(context.getModel().getSelectedLocator()));

		FileType diffViewerType = context.getModel().getVersion().getFileType();
		// Text files and spreadsheets are commented by clicking a line or cell, so they show the
		// read-only location; every other type lets the user type a label.
		view.allowLabelLocators(diffViewerType.accept(new FileType.IDiffViewerTypeVisitor<Boolean>()
		{
			@Override
			public Boolean visitDocument()
			{
				return true;
			}

			@Override
			public Boolean visitImage()
			{
				return true;
			}

			@Override
			public Boolean visitUrl()
			{
				return true;
			}

			@Override
			public Boolean visitBinary()
			{
				return true;
			}

			@Override
			public Boolean visitText()
			{
				return false;
			}

			@Override
			public Boolean visitSpreadsheet()
			{
				return false;
			}
		}));

		// URL and binary files have no clickable content, so their prompt asks only for a label.
		view.setMessage(diffViewerType.accept(new FileType.IDiffViewerTypeVisitor<String>(){
			@Override
			public String visitDocument()
			{
				return "To start a new conversation, click on a location at right or type in a label below.";
			}

			@Override
			public String visitImage()
			{
				return "To start a new conversation, click on a location at right or type in a label below.";
			}

			@Override
			public String visitUrl()
			{
				return "To start a new conversation, enter a label below.";
			}

			@Override
			public String visitText()
			{
				return "To start a new conversation, click on a line at right.";
			}

			@Override
			public String visitSpreadsheet()
			{
				return "To start a new conversation, click on a cell at right.";
			}

			@Override
			public String visitBinary()
			{
				return "To start a new conversation, enter a label below.";
			}
		}));
	}

	@Override
	public String mayStop(IModelRefreshContext<? extends IReviewFileModel> context)
	{
		// Null means nothing blocks stopping this activity.
		return null;
	}


	@Override
	public void onStop(IModelRefreshContext<? extends IReviewFileModel> doNotUseMeContext)
	{
		// The passed context is ignored; this unbinds the form presenter and detaches the view
		// before dropping the event bus.
		super.unbind();
		view.setPresenter(null);
		eventBus = null;
	}

	@Override
	public INewConvoView getView()
	{
		return view;
	}

	@Override
	public QualifiedLocator getLocator()
	{
		return locator;
	}

	@Override
	protected IConversation getConversation()
	{
		// A new conversation has no existing conversation yet, so there is none to return.
		return null;
	}

	@Override
	protected Place getPlace()
	{
		// Points back to this review file at the locator's origin version and origin locator.
		return new ReviewFilePlace(context.getModel().getFile().getReviewId(), this.locator.getOriginVersionId(), this.locator.getOriginLocator(), true);
	}

	/**
	 * Example: with whyNotValid "Conversation label cannot be empty" and no comment restriction in
	 * the model, both the first and second arguments carry the label message; if the model reports
	 * a comment restriction, that restriction fills the second argument instead. The defect
	 * argument always comes from the model alone.
	 */
	void updateButtons(String whyNotValid)
	{
		String whyNotAllowedToCreateComment = ((IConversationProvider) getContext().getModel()).getWhyNotAllowedToCreateComment();
		if (Strings.isNullOrEmpty(whyNotAllowedToCreateComment))
		{
			whyNotAllowedToCreateComment = whyNotValid;
		}
		view.setButtonsEnabled(whyNotValid, whyNotAllowedToCreateComment, ((IConversationProvider) getContext().getModel()).getWhyNotAllowedToCreateDefect());
	}

	void labelChanged()
	{
		String labelText = view.getLabelTextBoxValue().getText();
		// An empty text still yields a locator; the empty-label reason passed to updateButtons is
		// what disables the buttons.
		LabelLocator labelLocator = new LabelLocator(labelText);
		updateButtons(Strings.isNullOrEmpty(labelText) ? "Conversation label cannot be empty" : null);
		QualifiedLocator selected = context.getModel().getSelectedLocator();

		// When the typed label matches the model's current selection, nothing is fired and the
		// held locator is left as it was.
		if (!labelLocator.equals(selected.getLocator()))
		{
			// The label serves as both origin and current locator on the version on screen, so the
			// " (before)" suffix never applies to a typed label.
			locator = new QualifiedLocator(labelLocator, labelLocator, context.getModel().getVersion().getId());
			eventBus.fireEventFromSource(new LocatorSelectedEvent(locator), this);
		}
	}

	@Override
	protected Location getLocation()
	{
		// Built from the review id and the held locator's origin side, so a selection from an
		// earlier version is stored against that version.
		return LocationConverter.convert(((IConversationProvider) getContext().getModel()).getReviewId(), locator.getOriginVersionId(), locator.getOriginLocator());
	}
}
