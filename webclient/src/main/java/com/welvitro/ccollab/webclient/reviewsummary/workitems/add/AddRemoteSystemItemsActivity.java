/*
 * Presents the form for linking a review to items in a remote system: pick a system, type a ref,
 * and press Add. Start wires the view and change handlers, then loads the selectable systems
 * asynchronously. After each edit the Add button is re-evaluated from the current inputs. Add
 * sends the link request through the refresh context. Done only fires an event on the bus supplied
 * to start. Stop releases all handlers and clears the view, so start must run again before any
 * button callbacks.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems.add;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.DoneEditingRemoteSystemLinksEvent;

import java.util.ArrayList;

public class AddRemoteSystemItemsActivity extends AbstractSubActivity<IModelRefreshContext<? extends IReviewSummary>> {

	private final IAddRemoteSystemItemsView view;
	private final IUnversionedClientApiAsync api;
	private final IUnversionedClientSystemGlobals systemGlobals;
	private final IErrorHandler errorHandler;
	/**
	 * Gathers every handler added in start so onStop can remove them all in one call.
	 */
	private final MultiHandlerRegistration handlerRegistrations = new MultiHandlerRegistration();
	private IModelRefreshContext<? extends IReviewSummary> context;
	private EventBus eventBus;

	@Inject
	public AddRemoteSystemItemsActivity(IAddRemoteSystemItemsView view, final IUnversionedClientApiAsync api, IUnversionedClientSystemGlobals systemGlobals,
	                                   IErrorHandler errorHandler) {
		this.view = view;
		this.api = api;
		this.systemGlobals = systemGlobals;
		this.errorHandler = errorHandler;

		IsCustomValueListBox<IRemoteSystem> rsSelect = view.getRemoteSystemSelect();

		// A null value renders as the placeholder, so an empty selection still shows a visible
		// prompt.
		rsSelect.setRenderer(new AbstractSafeHtmlRenderer<IRemoteSystem>() {
			@Override
			public SafeHtml render(IRemoteSystem rs) {
				return SafeHtmlUtils.fromString((rs == null) ? "-- Select --" : rs.getTitle());
			}
		});
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IReviewSummary> context) {
		this.context = context;
		this.eventBus = eventBus;

		// Clicks on the view only reach this activity once this presenter link is set.
		view.setPresenter(this);

		handlerRegistrations.add(view.getRemoteSystemSelect().addValueChangeHandler(new ValueChangeHandler<IRemoteSystem>() {
			@Override
			public void onValueChange(ValueChangeEvent<IRemoteSystem> event) {
				updateAddButtonEnablement();
			}
		}));

		// Value change on a text box fires only when the value is committed, so the key-up handler
		// below keeps the button state current while the user types.
		handlerRegistrations.add(view.getRef().addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				updateAddButtonEnablement();
			}
		}));

		handlerRegistrations.add(view.getRef().addKeyUpHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				updateAddButtonEnablement();
			}
		}));

		// The success path is wrapped by the error handler and by the context's ifActive before
		// the request is made.
		api.getWorkItemRemoteSystems(context.ifActive(errorHandler.defaultError(new SuccessCallback<ArrayList<IRemoteSystem>>() {
			@Override
			public void onSuccess(ArrayList<IRemoteSystem> remoteSystems) {
				view.getRemoteSystemSelect().setAcceptableValues(remoteSystems);
				// With exactly one system it is preselected so the user only has to type a ref;
				// with zero, several, or a null list the selection is cleared to the placeholder.
				if (remoteSystems != null && remoteSystems.size() == 1) {
					view.getRemoteSystemSelect().setValue(remoteSystems.get(0));

				}
				else {
					view.getRemoteSystemSelect().setValue(null);
				}
			}
		})));
		// Runs right away with the current inputs, before the asynchronous list arrives.
		updateAddButtonEnablement();
	}

	@Override
	public void onStop(IModelRefreshContext<? extends IReviewSummary> context) {
		super.onStop(context);
		// Removing the handlers first stops later value changes from calling
		// updateAddButtonEnablement while the view is being reset.
		handlerRegistrations.removeHandler();
		view.getRemoteSystemSelect().setValue(null);
		view.setPresenter(null);
		eventBus = null;
		this.context = null;
	}

	public IsWidget getView() {
		return view;
	}

	/**
	 * Returns the first unmet requirement, or null when Add may proceed. The system is checked
	 * first: with no system and an empty ref the result is "Select Remote System". A
	 * whitespace-only ref counts as present, because isNullOrEmpty does not trim.
	 */
	private String getWhyAddButtonNotEnabled() {

		if (view.getRemoteSystemSelect().getValue() == null)
			return "Select Remote System";
		else if (Strings.isNullOrEmpty(view.getRef().getValue())){
			return "Type Ref";
		}

		return null;
	}

	private void updateAddButtonEnablement() {
		String whyNot = getWhyAddButtonNotEnabled();
		view.setAddButtonEnabled(whyNot);
	}

	/**
	 * Assumes a system is selected, which holds because the button is enabled only in that case.
	 */
	void addButtonClicked() {
		int rsId = view.getRemoteSystemSelect().getValue().getId();
		// The ref is read before the field is cleared, so the typed value is the one sent.
		String ref = view.getRef().getValue();
		// The selection is kept, so more refs for the same system can be added one after another.
		view.getRef().setValue(null);
		// Setting the value this way does not fire a change event, so the button is updated
		// explicitly and stays disabled with "Type Ref" until a new ref is typed.
		updateAddButtonEnablement();
		api.remoteSystemItemAdd(context.getModel().getReviewId(), systemGlobals.getSelf().getId(), rsId, ref, context.refreshAfter(errorHandler.defaultError()));
	}

	void doneButtonClicked() {
		eventBus.fireEvent(new DoneEditingRemoteSystemLinksEvent());
	}
}
