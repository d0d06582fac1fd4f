/*
 * Drives the edit panel for one defect in a review by wiring the view, a form presenter for the
 * text and custom fields, and a defect listener to the model held by the refresh context. bind
 * attaches the listener and form and asks the server for external issue info; unbind reverses it,
 * and save, unbind and delete-free paths all assume bind ran first because formPresenter is
 * created there. Save, cancel, external tracking and any move away from OPEN all finish through
 * endEdit, which hands the model to the caller's callback. Server updates are wrapped in the error
 * handler's default callback and then in context.refreshAfter.
 */
package com.welvitro.ccollab.webclient.common.defect.edit;

import com.google.common.base.Strings;
import com.google.gwt.http.client.URL;
import com.google.gwt.place.shared.Place;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.defect.external.DefectExternalDialogImpl;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormPresenter;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DefectEditPresenter
{

	private final IUnversionedClientSystemGlobals systemGlobals;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final AppPlaceHistoryMapper placeHistoryMapper;

	private final IDefectEditView view;
	private final DefectFormPresenter.IDefectFormPresenterFactory defectFormPresenterFactory;

	private final IModelRefreshContext<? extends IDefect> context;
	private final int reviewId;
	private final Integer originVersionId;
	private final ILocator originLocator;
	private final List<? extends ICustomField> customFields;
	private final CustomFieldLayout layout;
	private final IEndEditCallback endEditCallback;
	private final ArrayList<? extends IComment> comments;
	private final String reviewOverview;
	private final Map<String, HashSet<String>> defectCustomFieldsValues;

	/**
	 * Listener on the defect model that keeps the create-bug URI and the view's external name in
	 * step with model changes.
	 */
	private final IDefectListener listener = new DefectAdapter()
	{
		@Override
		public void textChanged(IDefect defect, String text)
		{
			// A configured template has its BUGSUBJECT token replaced by the encoded defect text
			// plus a link back to the defect's place; with no template, uri is cleared. For
			// example, text "Null check" in review 12 with no origin version becomes "Null check
			// -- " followed by the summary URL of review 12, then encoded and inserted.
			String createBugUrlTemplate = systemGlobals.getCreateBugUrlTemplate();
			if (!Strings.isNullOrEmpty(createBugUrlTemplate))
			{
				String bugSubject = ExtendedSafeHtmlUtils.removeFormatWithSpecSymbols(text);
				Place place;
				// A null originVersionId means the defect is not tied to a file version, so the
				// link targets the review summary; otherwise it targets the file place at
				// originLocator.
				if (originVersionId == null)
				{
					place = new ReviewSummaryPlace(reviewId);
				}
				else
				{
					place = new ReviewFilePlace(reviewId, originVersionId, originLocator, true);
				}
				String url = WebClientUtils.getPlaceUrl(placeHistoryMapper, place);
				bugSubject += " -- " + url;
				// Query-string encoding keeps spaces and separators in the subject and link from
				// breaking the template's query.
				String encodedText = URL.encodeQueryString(bugSubject);
				uri = UriUtils.fromString(createBugUrlTemplate.replace("BUGSUBJECT", encodedText));
			}
			else
			{
				uri = null;
			}
		}

		@Override
		public void externalNameChanged(IDefect defect, String externalName)
		{
			view.setExternalName(externalName);
		}

		@Override
		public void stateChanged(IDefect defect, DefectState newState)
		{
			// Any transition to a state other than OPEN ends the edit through the same callback
			// that save and cancel use.
			if (newState != DefectState.OPEN)
			{
				endEdit();
			}
		}

	};

	/**
	 * Null until textChanged runs with a configured template, and reset to null when it runs
	 * without one.
	 */
	private SafeUri uri;
	private DefectFormPresenter formPresenter;
	/**
	 * Set only by a successful getRemoteSystemExternalIssueInfo reply; stays null before the reply
	 * and after a failure.
	 */
	private IExternalIssueInfo externalIssueInfo;

	/**
	 * Built by assisted injection: services come from the injector and per-defect values from
	 * IDefectEditPresenterFactory.create, where the "review" and "originVersion" names tell the
	 * int and Integer arguments apart. Only the defect label reaches the view here; model-related
	 * setup waits for bind.
	 */
	@Inject
	public DefectEditPresenter(IUnversionedClientSystemGlobals systemGlobals, IUnversionedClientApiAsync api,
	                           IErrorHandler errorHandler,
	                           AppPlaceHistoryMapper placeHistoryMapper,
	                           IDefectEditView view, DefectFormPresenter.IDefectFormPresenterFactory defectFormPresenterFactory,
	                           @Assisted IModelRefreshContext<? extends IDefect> context,
	                           @Assisted("review") int reviewId,
	                           @Assisted("originVersion") Integer originVersionId,
	                           @Assisted ILocator originLocator,
	                           @Assisted List<? extends ICustomField> customFields,
	                           @Assisted CustomFieldLayout layout,
	                           @Assisted IEndEditCallback endEditCallback,
	                           @Assisted ArrayList<? extends IComment> comments,
	                           @Assisted String reviewOverview,
	                           @Assisted Map<String, HashSet<String>> defectCustomFieldsValues)
	{
		this.systemGlobals = systemGlobals;
		this.api = api;
		this.errorHandler = errorHandler;
		this.placeHistoryMapper = placeHistoryMapper;
		this.view = view;
		this.defectFormPresenterFactory = defectFormPresenterFactory;
		this.reviewId = reviewId;
		this.originVersionId = originVersionId;
		this.originLocator = originLocator;
		this.customFields = customFields;
		this.layout = layout;
		this.context = context;
		this.endEditCallback = endEditCallback;
		this.comments = comments;
		this.reviewOverview = reviewOverview;
		this.defectCustomFieldsValues = defectCustomFieldsValues;

		String defectLabelSingular = systemGlobals.getDefectLabelSingularCapitalized();
		view.setDefectLabel(defectLabelSingular);

	}

	public SafeUri getUri()
	{
		return uri;
	}

	/**
	 * Wires view, listener and form to the current model, and relays the form's validity reason to
	 * the view's save button. Both outcomes of the external issue request call
	 * externalIssueInfoReady so the view's create button is enabled either way; only success
	 * stores the info that later selects the dialog path.
	 */
	public void bind()
	{
		view.setPresenter(this);
		IDefect model = context.getModel();
		view.setDefectId(model.getId());

		model.addDefectListener(listener);
		DefectAdapter.init(model, listener);

		formPresenter = defectFormPresenterFactory.create(view.getForm(), customFields, layout,
				new DefectFormPresenter.IDefectFormCallback()
				{
					@Override
					public void whyNotValidChanged(String whyNotValid)
					{
						view.setWhyNotAllowedToSave(whyNotValid);
					}
				});
		formPresenter.bind(model, context);

		api.getRemoteSystemExternalIssueInfo(reviewId, new AsyncCallback<IExternalIssueInfo>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				getView().externalIssueInfoReady();
			}

			@Override
			public void onSuccess(IExternalIssueInfo result)
			{
				externalIssueInfo = result;
				getView().externalIssueInfoReady();
			}
		});
	}

	/**
	 * Needs a prior bind, since it dereferences formPresenter; it detaches from the model and
	 * drops the view's reference to this presenter.
	 */
	public void unbind()
	{
		context.getModel().removeDefectListener(listener);
		formPresenter.unbind();
		formPresenter = null;
		view.setPresenter(null);
	}

	public IDefectEditView getView()
	{
		return view;
	}

	void cancel()
	{
		endEdit();
	}

	/**
	 * Marks the defect as tracked under externalName; the context refreshes after the call, errors
	 * go to the default handler, and only success ends the edit.
	 */
	public void trackExternally(String externalName)
	{
		api.markDefectExternal(context.getModel().getId(), externalName,
				context.refreshAfter(errorHandler.defaultError(new SuccessCallback<Void>()
				{
					@Override
					public void onSuccess(Void result)
					{
						endEdit();
					}
				})));
	}

	/**
	 * Unlike save and trackExternally, no endEdit follows success; only the context refresh and
	 * default error handling run after the call.
	 */
	void delete()
	{
		api.deleteDefect(context.getModel().getId(), context.refreshAfter(errorHandler.defaultError()));
	}

	/**
	 * Reads text and custom fields from formPresenter, so bind must have run; endEdit is called
	 * only when the update succeeds.
	 */
	void save()
	{
		String text = formPresenter.getText().asString();
		ArrayList<CustomField> customFields = formPresenter.getCustomFieldsForApi();

		api.updateDefect(context.getModel().getId(),
				text,
				customFields,
				context.refreshAfter(errorHandler.defaultError(new SuccessCallback<Void>()
				{
					@Override
					public void onSuccess(Void result)
					{
						DefectEditPresenter.this.endEdit();
					}
				})));
	}

	private void endEdit()
	{
		endEditCallback.endEdit(context.getModel());
	}

	/**
	 * Method returns external issue meta data which is initialized asynchronously.
	 */
	public IExternalIssueInfo getExternalIssueMeta()
	{
		return externalIssueInfo;
	}

	/**
	 * Opens a dialog for creating an issue in the remote system from the review's comments,
	 * overview and custom field values; the view calls it only once externalIssueInfo is non-null.
	 */
	public void openExternalDefectWindow()
	{
		DefectExternalDialogImpl externalDialog = new DefectExternalDialogImpl(
				context, api, view,
				reviewId,
				externalIssueInfo,
				comments,
				reviewOverview,
				defectCustomFieldsValues,
				errorHandler);
		externalDialog.center();
	}

	public interface IDefectEditPresenterFactory
	{
		DefectEditPresenter create(IModelRefreshContext<? extends IDefect> modelRefreshContext,
		                           @Assisted("review") int reviewId, @Assisted("originVersion") Integer originVersionId,
		                           ILocator originLocator,
		                           List<? extends ICustomField> customFields, CustomFieldLayout layout,
		                           IEndEditCallback endEditCallback,
		                           ArrayList<? extends IComment> comments,
		                           String reviewOverview,
		                           Map<String, HashSet<String>> defectCustomFieldsValues);
	}

	/**
	 * Receives the model when editing ends through save, cancel, external tracking or a state
	 * other than OPEN.
	 */
	public interface IEndEditCallback
	{
		void endEdit(IDefect defect);
	}
}
