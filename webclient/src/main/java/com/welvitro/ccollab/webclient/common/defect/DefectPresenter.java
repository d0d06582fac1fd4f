/*
 * Shows one defect in an IDefectView and turns user actions on it into API calls. bind takes the
 * defect from the refresh context and fills the view with its id, creation date, creator and one
 * widget per custom field. It then attaches the two listeners and initialises them so later model
 * changes reach the view. The view calls the package-private actions, and each one sends an async
 * API request with its callback wrapped by the context's refreshAfter. unbind must follow bind: it
 * detaches the listeners, unregisters every linkified widget and empties the widget map.
 */
package com.welvitro.ccollab.webclient.common.defect;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.DefectContainerCleaner;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.DefectTextUtils;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DefectPresenter {
	private static final Logger LOGGER = Logger.getLogger(DefectPresenter.class.getName());

	private final IDefectView view;
	private final IEditCallback editCallback;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final IHtmlLinkifier linkifier;
	private final IModelRefreshContext<IDefect> context;
	private final List<? extends ICustomField> customFields;
	private final IUnversionedClientSystemGlobals clientSystemGlobals;

	/**
	 * Pushes defect model changes into the view, and linkified user text goes through the
	 * linkifier so it can be unregistered later.
	 */
	private final IDefectListener listener = new DefectAdapter() {
		@Override
		public void stateChanged(IDefect defect, DefectState state) {
			view.setState(state);
		}

		@Override
		public void textChanged(IDefect defect, String text) {
			// collapsed view shows only the first line, limited to 120 characters
			if (!view.isExpanded())
				text = DefectTextUtils.truncateToFirstLine(text, 120);

			// The id is added after truncation, so the 120-character limit counts only the
			// defect's own text.
			text = DefectTextUtils.getDefectId(defect) + ": " + text;

			linkifier.setUserText(view.getText(), context, text, new DefectContainerCleaner(text));
		}

		@Override
		public void externalNameChanged(IDefect defect, String name) {
			linkifier.setUserText(view.getExternalName(), context, name, new DefectContainerCleaner(name));
		}

		@Override
		public void whyNotAllowedToFixChanged(IDefect defect, String reason) {
			view.setWhyNotAllowedToMarkFixed(reason);
		}

		// One reason blocks four actions at once: reopening, marking not external, editing and
		// deleting.
		@Override
		public void whyNotAllowedToModifyChanged(IDefect defect, String reason) {
			view.setWhyNotAllowedToMarkOpen(reason);
			view.setWhyNotAllowedToMarkNotExternal(reason);
			view.setWhyNotAllowedToEdit(reason);
			view.setWhyNotAllowedToDelete(reason);
		}
	};
	/**
	 * Formats a custom field's selected values as text and shows them in that field's widget.
	 */
	private final ICustomFieldListener customFieldListener = new CustomFieldAdapter() {
		@Override
		public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue) {
			// With one value it is shown as is. For a multi-selection field with items [A, B, C]
			// and values {C, A}, the filter walks the items and gives "A\nC" in item order. Any
			// other field type joins the HashSet in its own iteration order, and an empty set
			// gives an empty string.
			String formattedValue;
			if (newValue.size() == 1) {
				formattedValue = Iterables.getOnlyElement(newValue);
			} else if (customField instanceof ICustomFieldMultiSelection) {
				ICustomFieldMultiSelection multiCustomField = (ICustomFieldMultiSelection)customField;
				formattedValue = Joiner.on("\n").join(Iterables.filter(multiCustomField.getItems(), Predicates.in(newValue)));
			} else {
				LOGGER.severe("Unrecognized multi-value custom field type: " + customField.getClass().getName());
				formattedValue = Joiner.on("\n").join(newValue);
			}

			// The widget comes from the map that bind fills before this listener is attached.
			HasHTML customFieldWidget = customFieldWidgets.get(customField);
			linkifier.setUserText(customFieldWidget, context, ExtendedSafeHtmlUtils.removeTagBrackets(formattedValue),
					new TextContainerCleaner(formattedValue));
		}
	};
	/**
	 * Read only when a custom field callback fires, so it may be declared after the listener that
	 * uses it.
	 */
	private final Map<ICustomField, HasHTML> customFieldWidgets = Maps.newHashMap();
	private AsyncCallback<Void> defaultErrorCallback;
	private IDefect defect;

	@Inject
	DefectPresenter(IDefectView view,
						  @Assisted IEditCallback editCallback,
						  IUnversionedClientApiAsync api,
						  IErrorHandler errorHandler,
						  IHtmlLinkifier linkifier,
						  @Assisted IModelRefreshContext<IDefect> context,
						  @Assisted List<? extends ICustomField> customFields,
						  IUnversionedClientSystemGlobals clientSystemGlobals) {
		this.view = view;
		this.editCallback = editCallback;
		this.api = api;
		this.errorHandler = errorHandler;
		this.linkifier = linkifier;
		this.context = context;
		this.customFields = customFields;
		this.clientSystemGlobals = clientSystemGlobals;
		DateUtils.setUserDateTimeFormatFromApi(view, api, errorHandler);
	}

	public IDefectView getView() {
		return view;
	}

	public void bind() {
		view.setPresenter(this);
		// Wraps the default error handler so the context refreshes after a failed call.
		defaultErrorCallback = this.context.refreshAfter(errorHandler.defaultError());
		defect = this.context.getModel();

		int defectId = defect.getId();
		// A defect with id 42 shows as "D42".
		view.setId("D" + defectId);

		Date defectCreationDate = defect.getCreationDate();
		view.setCreationDate(defectCreationDate);

		IContributor defectCreator = defect.getCreator();
		String defectCreatorDisplayName = defectCreator.getDisplayName();
		view.setCreatorName(defectCreatorDisplayName);

		// Widgets have to exist before the listeners are attached and initialised, because
		// customFieldChanged looks them up in this map.
		for (ICustomField customField : customFields) {
			customFieldWidgets.put(customField, view.addCustomField(customField.getTitle(), customField.getDescription()));
		}

		defect.addDefectListener(listener);
		CustomFieldAdapter.addListener(defect, customFields, customFieldListener);

		// Called after the listeners are added, so any values it delivers to them find their
		// widgets.
		DefectAdapter.init(defect, listener);
		CustomFieldAdapter.init(defect, customFields, customFieldListener);
	}

	/**
	 * Needs a prior bind, because defect is null until then.
	 */
	public void unbind() {
		view.setPresenter(null);

		defect.removeDefectListener(listener);
		CustomFieldAdapter.removeListener(defect, customFields, customFieldListener);

		linkifier.unregisterUserText(view.getText());
		linkifier.unregisterUserText(view.getExternalName());
		for (HasHTML widget : customFieldWidgets.values()) {
			linkifier.unregisterUserText(widget);
		}
		// Emptying the map lets a later bind add the fields again without leftover widgets.
		customFieldWidgets.clear();
	}

	void markOpen(SpinnerCallback callback) {
		int defectId = defect.getId();
		// refreshAfter wraps the spinner callback so the model refreshes once the request
		// completes.
		api.markDefectOpen(defectId, context.refreshAfter(callback));
	}

	void markFixed(SpinnerCallback callback) {
		int defectId = defect.getId();
		api.markDefectFixed(defectId, context.refreshAfter(callback));
	}

	void markNotExternal(SpinnerCallback callback) {
		int defectId = defect.getId();
		api.markDefectNotExternal(defectId, context.refreshAfter(callback));
	}

	/**
	 * Runs textChanged again with the current text, so truncation follows the view's current
	 * expanded state.
	 */
	void refreshText() {
		String defectText = defect.getText();
		listener.textChanged(defect, defectText);
	}

	void delete(SpinnerCallback callback) {
		// Unlike the mark actions, the callback also goes through the default error handler, and
		// the id is read from the context's model.
		api.deleteDefect(context.getModel().getId(), context.refreshAfter(errorHandler.defaultError(callback)));
	}

	void edit() {
		editCallback.edit(defect);
	}

	String getDefectLabel() {
		return clientSystemGlobals.getDefectLabelSingularCapitalized();
	}


	/**
	 * Assisted-injection factory: the caller supplies the context, the custom fields and the edit
	 * callback, and Guice injects the rest.
	 */
	public static interface IDefectPresenterFactory {

		DefectPresenter create(IModelRefreshContext<IDefect> context, List<? extends ICustomField> customFields, IEditCallback editCallback);

	}

	/**
	 * Receives the defect when the view asks to edit it.
	 */
	public interface IEditCallback {
		void edit(IDefect defect);
	}
}
