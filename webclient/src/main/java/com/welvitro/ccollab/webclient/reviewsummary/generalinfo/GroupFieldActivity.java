/*
 * Drives a review's group selector field. On start it installs renderers and, when hasReviewGroup
 * returns false, hides the field and stops there. Otherwise it marks unusable groups as disabled
 * and registers a loader that fetches the group hierarchy from the server. The loader stores that
 * hierarchy so list entries can be indented by level. Saving a different group first asks for
 * confirmation, then blocks the page through the subclass's showBlockingSaveProgress, sends the
 * group's guid and reloads the browser on success. onStop drops the cached hierarchy and
 * unregisters the loader.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.GroupHierarchyRenderer;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.async.SuccessRunnable;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;

import java.util.Collection;
import java.util.List;

abstract class GroupFieldActivity extends FieldActivity<IGroup> {
	private final IFieldView<? extends IsCustomValueListBox<IGroup>> view;
	private final IUnversionedClientSystemGlobals systemGlobals;
	/**
	 * Returned by setAcceptableValues and removed in onStop.
	 */
	private HandlerRegistration handlerRegistration;
	/**
	 * Filled by each server load and cleared in onStop. The list renderer reads it to compute
	 * indentation levels.
	 */
	private GroupsList groupsList;

	public GroupFieldActivity(IFieldView<? extends IsCustomValueListBox<IGroup>> view, ITimerFactory timerFactory, IUnversionedClientSystemGlobals systemGlobals, IUnversionedClientApiAsync api, final IErrorHandler errorHandler, IHtmlLinkifier linkifier) {
		super(view, timerFactory, api, errorHandler, linkifier);
		this.view = view;
		this.systemGlobals = systemGlobals;
	}

	@Override
	public void start(EventBus eventBus, final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		view.getInput().setBoxRenderer(new AbstractSafeHtmlRenderer<IGroup>() {
			@Override
			public SafeHtml render(IGroup object) {
				// The selected value in the closed box is drawn at level 0, without hierarchy
				// indentation.
				return GroupHierarchyRenderer.renderGroup(object, 0);
			}
		});
		super.start(eventBus, context);
		IGroup filterGroup = context.getModel().getGeneralInfo().getGroup();
		boolean visible = hasReviewGroup(filterGroup);
		if (!visible) {
			view.setVisible(visible);
			return;
		}

		// Returning true disables an option: a group is disabled if it is inactive or cannot be
		// associated with reviews.
		view.getInput().setIsValueDisabledFunction(new Function<IGroup, Boolean>(){
			@Override
			public Boolean apply(IGroup group){
				if(!group.isActive()) {
					return true;
				}
				if(!group.isAssociableWithReviews()) {
					return true;
				}
				return false;
			}
		});

		view.getInput().setListRenderer(new AbstractSafeHtmlRenderer<IGroup>() {
			@Override
			public SafeHtml render(IGroup group) {
				// Depends on groupsList having been stored by the loader below before the list is
				// drawn.
				return GroupHierarchyRenderer.renderGroup(group, groupsList.getLevel(group));
			}
		});

		handlerRegistration = view.getInput().setAcceptableValues(new SuccessRunnable<Collection<IGroup>>() {
			@Override
			public void run(final SuccessCallback<Collection<IGroup>> callback) {
				// Converts the server-format list, then stores it in groupsList before handing the
				// nodes to the callback, so levels are available once the list renders.
				api.getGroupsListForReviewSummary(context.getModel().getReviewId(), context.ifActive(errorHandler.defaultError(new SuccessCallback<com.welvitro.ccollab.service.api.v7001.data.GroupsList>() {
					@Override
					public void onSuccess(com.welvitro.ccollab.service.api.v7001.data.GroupsList result) {
						GroupsList newGroupsList = WebClientUtils.convertSoapGroupsListToUnversions(result);
						List<IGroup> groups = newGroupsList.getNodes();
						groupsList = newGroupsList;

						callback.onSuccess(groups);
					}
				})));
			}
		});
	}

	@Override
	public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super.onStop(context);
		groupsList = null;
		if (handlerRegistration != null) {
			handlerRegistration.removeHandler();
		}
		handlerRegistration = null;
	}

	@Override
	protected void save(final IGroup group, AsyncCallback<Void> callback) {
		// Wraps the caller's callback so a successful save reloads the browser before the wrapped
		// callback runs.
		callback = new AsyncCallbackWrapper<Void>(callback) {
			@Override
			public void onSuccess(Void result) {
				WebClientUtils.reloadBrowser();

				super.onSuccess(result);
			}
		};

		final AsyncCallback<Void> newCallback = callback;

		// Acts only when the selection differs from the model's group; when they are equal, no
		// request is sent and the callback is not invoked.
		if (!Objects.equal(view.getInput().getValue(), getModelValue())) {
			ConfirmDialog confirmPopup = new ConfirmDialog("Confirm Group Change", "Changing Group will change the review template. Are you sure you would like to proceed?", "Confirm", "Cancel") {
				@Override
				protected void performOk() {
					super.performOk();
					showBlockingSaveProgress();
					// Clearing the selection sends a null guid.
					api.setReviewGroup(context.getModel().getReviewId(), group == null ? null : group.getGuid(), newCallback);
				}

				@Override
				protected void performCancel() {
					super.performCancel();
					// Cancelling puts the model's current group back into the input.
					view.getInput().setValue(getModelValue());
				}
			};
			confirmPopup.center();
		}
	}

	@Override
	protected IGroup getModelValue() {
		return context.getModel().getGeneralInfo().getGroup();
	}

	@Override
	protected String getWhyNotValid(IGroup value) {
		IUnversionedReviewSummary review = this.context.getModel();
		// An empty selection is rejected only for the review's creator or a user with the author
		// role, giving, for example, "You must select a Team"; anyone else may leave it empty.
		if (value == null && (systemGlobals.getSelf().equals(review.getGeneralInfo().getCreator()) || review.getMovingOn().isAuthorRole())) {
			return "You must select a " + systemGlobals.getGroupLabelSingular();
		}
		return null;
	}

	@Override
	protected String render(IGroup group) {
		return group == null ? "" : group.getTitle();
	}

	/**
	 * Lets the subclass block the page while the group change is being saved.
	 */
	abstract void showBlockingSaveProgress();
}
