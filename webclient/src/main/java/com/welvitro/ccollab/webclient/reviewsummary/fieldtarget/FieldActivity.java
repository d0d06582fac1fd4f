package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.error.IErrorWidget;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimer;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;

import java.util.logging.Logger;

/**
 * Abstract base Activity for fields that appear in the various Edit Target dialogs and Edit Custom Fields dialog. Subclasses therein handle the modification of
 * the various actual fields.
 * 
 * @param <T>
 *            the primitive type of the data being edited -- Boolean for checkboxes, String for text fields, etc.
 */
public abstract class FieldActivity<T> extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>> {
	/**
	 * Logger used to record unsaved changes that are dropped or kept.
	 */
	private static final Logger LOGGER = Logger.getLogger(FieldActivity.class.getName());

	/**
	 * The number of milliseconds to wait to trigger save.
	 */
	private static final int SAVE_DELAY_MILLIS = 1000;

	private final IFieldView<? extends HasValue<T>> view;
	private final ITimerFactory timerFactory;
	protected final IUnversionedClientApiAsync api;
	protected final IErrorHandler errorHandler;
	protected final IHtmlLinkifier linkifier;

	/**
	 * Collects every handler registered in start so onStop can remove them together.
	 */
	private final MultiHandlerRegistration handlers = new MultiHandlerRegistration();

	/**
	 * information Id to be used to remove previously added informations.
	 */
	private int informationId = -1;

	/**
	 * the user may have multiple things waiting to be saved, they could in fact have originated in different datamodels. To simplify this potentially complicated
	 * situation we will have every field always try to save to the datamodel it originated in.
	 */
	protected IModelRefreshContext<? extends IUnversionedReviewSummary> context;

	/**
	 * The value read from the model. The value may be stale, as other users may have updated the model already. This value pertains only to the given model that
	 * this value originated in.
	 */
	private T modelValue;

	/**
	 * The value the revert button restores.
	 */
	private T revertValue;

	/**
	 * The last value that was saved
	 */
	private Optional<T> lastSavedValue;

	/**
	 * Starts false, so the first validate that finds the value valid counts as a change.
	 */
	private boolean isValid;
	protected IValidityListener validityListener;
	/**
	 * Non-null only while a delayed save is waiting; mayStop relies on this to warn about pending
	 * updates.
	 */
	private ITimer saveTimer;

	public FieldActivity(IFieldView<? extends HasValue<T>> view, ITimerFactory timerFactory, IUnversionedClientApiAsync api, IErrorHandler errorHandler,
			IHtmlLinkifier linkifier) {
		this.view = view;
		this.timerFactory = timerFactory;
		this.api = api;
		this.errorHandler = errorHandler;
		this.linkifier = linkifier;
	}

	void setValidityListener(IValidityListener validityListener) {
		this.validityListener = validityListener;
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		this.context = context;
		final HasValue<T> viewInput = view.getInput();
		handlers.add(viewInput.addValueChangeHandler(new ValueChangeHandler<T>() {
			@Override
			public void onValueChange(ValueChangeEvent<T> event) {
				// Save immediately if this is NOT keyboard input.
				boolean shouldSaveImmediately = !view.isKeyboardInput();
				inputValueChanged(shouldSaveImmediately);
			}
		}));
		if (viewInput instanceof HasBlurHandlers) {
			handlers.add(((HasBlurHandlers) viewInput).addBlurHandler(new BlurHandler() {
				@Override
				public void onBlur(BlurEvent event) {
					// Leaving the field flushes a pending delayed save instead of waiting for the
					// timer.
					inputValueChanged(true);
				}
			}));
		}
		if (viewInput instanceof HasKeyUpHandlers) {
			handlers.add(((HasKeyUpHandlers) viewInput).addKeyUpHandler(new KeyUpHandler() {
				@Override
				public void onKeyUp(KeyUpEvent event) {
					// Each key restarts the delay: keys 200 ms apart produce one save, 1000 ms
					// after the last key.
					inputValueChanged(false);
				}
			}));
		}
		handlers.add(view.getRevertClickHandlers().addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// HasValue.setValue without a fire flag raises no ValueChangeEvent, so the change
				// is pushed through by hand.
				viewInput.setValue(revertValue); // revert to the pristine value.
				inputValueChanged(true);
			}
		}));
		// The revert target starts as the model value, so the button stays hidden until the input
		// differs.
		modelValue = getModelValue();
		revertValue = modelValue;
		setRevertVisible(false);
		linkifier.setUserText(view.getLabel(), context, render(modelValue), new TextContainerCleaner(render(modelValue)));
		// Set before validate, which reads the input rather than modelValue.
		viewInput.setValue(modelValue);
		validate(true);
	}

	@Override
	public String mayStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		String superMayStop = super.mayStop(context);
		if (superMayStop != null) {
			return superMayStop;
		}
		// Only a delayed save still waiting triggers the prompt; immediate saves never set the
		// timer.
		return saveTimer == null ? null : "There are pending updates, leaving the page will cancel those updates. Are you sure you want to continue?";
	}

	@Override
	public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super.onStop(context);
		linkifier.unregisterUserText(view.getLabel());
		handlers.removeHandler();
		// Cancelled here because save() reads context, which is cleared below.
		if (saveTimer != null) {
			LOGGER.warning("Stopping with unsaved field value");
			saveTimer.cancel();
			saveTimer = null;
		}
		revertValue = null;
		modelValue = null;
		lastSavedValue = Optional.absent();
		this.context = null;
	}

	/**
	 * Runs on every input event. The pending timer is cancelled first so at most one save is
	 * scheduled, and revert visibility is updated before the early returns so invalid input can
	 * still be reverted.
	 */
	protected void inputValueChanged(boolean saveImmediately) {
		if (saveTimer != null) {
			saveTimer.cancel(); // we either cancel & save immediately, or cancel & wait again.
			saveTimer = null;
		}
		T inputValue = view.getInput().getValue();
		String error = validate(true);
		setRevertVisible(!Objects.equal(inputValue, revertValue));
		// Any non-empty message blocks the save; warnings and information come back from validate
		// as an empty string.
		if (!Strings.isNullOrEmpty(error)) {
			return;
		}
		if (Objects.equal(inputValue, modelValue)) {
			// while we don't otherwise validate against UI and model equality, don't save if we're equal.. if the last save failed, we just don't take any futher
			// action.
			return;
		}
		// lastSavedValue is null until the first save or onStop. This stops a value whose request
		// is already out from being sent again.
		if (lastSavedValue != null && lastSavedValue.equals(Optional.fromNullable(inputValue))) {
			// don't double save the same value.
			return;
		}
		if (saveImmediately) {
			save();
		} else {
			saveTimer = timerFactory.create(new Runnable() {
				@Override
				public void run() {
					saveTimer = null;
					save();
				}
			});
			saveTimer.schedule(SAVE_DELAY_MILLIS);
		}
	}

	/**
	 * Validates the current input and updates the visuals accordingly.
	 * 
	 * @param fireEvents
	 *            if the logic should fire events
	 * @return the validation error message
	 */
	protected String validate(boolean fireEvents) {
		T inputValue = view.getInput().getValue();
		// Drops the information line added by the previous validation before a new one may be
		// added.
		if(informationId != -1) {
			view.removeInformation(informationId);
		}
		boolean oldValid = isValid;
		String whyNotValidMessage = getWhyNotValid(inputValue);
		isValid = Strings.isNullOrEmpty(whyNotValidMessage);
		// The !isValid test short-circuits, so a null message is never searched.
		boolean isWarning = !isValid && whyNotValidMessage.contains(":WARN:");
		boolean isInformation = !isValid && whyNotValidMessage.contains(":INFO:");

		IErrorWidget errorWidget = view.getErrorWidget();
		// Both are cleared first so a message from an earlier value never lingers; a null or empty
		// message in the else branch leaves the error blank.
		errorWidget.setError(null);
		errorWidget.setWarning(null);
		if (isWarning) {
			isValid = true;
			whyNotValidMessage = whyNotValidMessage.replace(":WARN:", "");
			errorWidget.setWarning(whyNotValidMessage);
		} else if(isInformation){
			isValid = true;
			whyNotValidMessage = whyNotValidMessage.replace(":INFO:", "");
			informationId = view.addInformation(whyNotValidMessage);
		} else {
			errorWidget.setError(whyNotValidMessage);
		}

		// Listeners hear only real transitions; callers passing false must report the change
		// themselves.
		if (fireEvents && validityListener != null && oldValid != isValid) {
			validityListener.validityChanged();
		}
		// Any other message comes back unchanged.
		return isWarning || isInformation ? "" : whyNotValidMessage; // warnings and information are overridden, so that the field will be saved, with the
		// message being displayed to the user.
	}

	private void save() {
		HasValue<T> viewInput = view.getInput();
		final T value = viewInput.getValue();

		// Recorded before the request goes out, so repeated events with the same value don't
		// resend it while it is in flight.
		lastSavedValue = Optional.fromNullable(value);
		view.setUpdateVisible(true);
		save(value, context.refreshAfter(new AsyncCallbackWrapper<Void>(errorHandler.defaultError()) {
			@Override
			protected void beforeCallback() {
				view.setUpdateVisible(false);
			}

			@Override
			public void onFailure(Throwable caught) {
				super.onFailure(caught);
				// Forgets the failed value for the double-save check in inputValueChanged.
				resetLastSavedValue();
			}
		}));
	}

	/**
	 * Saves the given value.
	 * 
	 * @param value
	 *            the value to save
	 * @param callback
	 *            the callback
	 */
	protected abstract void save(T value, AsyncCallback<Void> callback);

	/**
	 * Returns the value that this field should display from the last-read model.
	 * 
	 * @return the value that this field should display from the last-read model
	 */
	protected abstract T getModelValue();

	/**
	 * Returns an error message of why the given value isn't valid, or {@code null} if the value is valid.
	 * 
	 * @param value
	 *            the value to validate
	 * @return an error message, or {@code null} if the value is valid
	 */
	protected abstract String getWhyNotValid(T value);

	/**
	 * Renders the given value for display in the UI.
	 * 
	 * @param value
	 *            the value to render
	 * @return the rendered value
	 */
	protected abstract String render(T value);

	/**
	 * Called after a model refresh. The input follows the new model value only if it still shows
	 * the old one. Example: model goes from "a" to "c"; an input showing "a" becomes "c", while
	 * "b" typed by the user stays "b".
	 */
	protected void modelValueChanged() {
		T oldModelValue = modelValue;
		modelValue = getModelValue();
		// The rendered text follows the model even when the input is kept, since this runs before
		// the early returns.
		linkifier.setUserText(view.getLabel(), context, render(modelValue), new TextContainerCleaner(render(modelValue)));
		HasValue<T> viewInput = view.getInput();
		T inputValue = viewInput.getValue();
		if (Objects.equal(inputValue, modelValue)) {
			// the UI is already in sync with the model
			return;
		}
		if (!Objects.equal(inputValue, oldModelValue)) {
			// We should only auto-update the input value if it has precisely the previous model value;
			// otherwise the user has changed the input value and would lose their change
			LOGGER.warning("Ignoring model update because user has unsaved changes");
			return;
		}
		// Raises no ValueChangeEvent, so updating from the model does not start a save.
		viewInput.setValue(modelValue);
		setRevertVisible(!Objects.equal(inputValue, revertValue));
		validate(true);
		resetLastSavedValue();
	}

	boolean isValid() {
		// A hidden field never blocks its dialog.
		return isValid || !view.isVisible();
	}

	void resetRevert() {
		// Called when edit mode is enabled; the current model value becomes the revert target.
		revertValue = modelValue;
		setRevertVisible(false);
	}

	private void resetLastSavedValue() {
		lastSavedValue = Optional.absent();
	}

	/**
	 * Overridable hook; returning false keeps the revert button hidden whatever the value.
	 */
	protected boolean showRevertButton() {
		return true;
	}

	private void setRevertVisible(boolean visible) {
		view.setRevertVisible(showRevertButton() && visible);
	}

	protected interface IValidityListener {
		void validityChanged();
	}

}
