package com.welvitro.ccollab.webclient.activity;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.ResettableEventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceChangeEvent;
import com.google.gwt.place.shared.PlaceChangeRequestEvent;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.UmbrellaExceptionBuilder;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.progress.IsProgressIndicator;
import com.welvitro.ccollab.webclient.common.timer.ITimer;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ActivityManager with much greater flexibility for concurrent loading of data without replacing the currently-visible widget.<br />
 * after arriving to a new place, starts the new activity and provides it with a blocking-waiting panel that only gets
 * populated when the new activity calls setWidget on it.<br>
 * The old activity gets stopped just before the new widget replaces it<br>
 * <br>
 * if the user switches context again BEFORE the activities defined so far finish loading, the first context-switch is completely ignored
 * and the second one is the only one taken into account.<br>
 * it also calls the current activity's mayStop(...) method when asked to switch places<br>
 */
public class NoFlickerActivityManager implements PlaceChangeEvent.Handler, PlaceChangeRequestEvent.Handler {
	private static final Logger LOGGER = Logger.getLogger(NoFlickerActivityManager.class.getName());
	/**
	 * Delay before the progress indicator replaces the old widget. A next activity that calls
	 * setWidget within 500 ms never shows it.
	 */
	private static final int PROGRESS_TIMEOUT_MILLIS = 500;

	private final ActivityMapper mapper;
	private final EventBus eventBus;
	private final AcceptsOneWidget display;
	private final IHtmlLinkifier linkifier;
	private final IsProgressIndicator progressIndicator;
	private final ITimerFactory timerFactory;
	private final boolean debugMode;

	private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();

	/**
	 * currentActivity is shown and running. nextActivity has been started but has not yet called
	 * setWidget; there is at most one at a time.
	 */
	private Activity currentActivity;
	private Activity nextActivity;

	private ResettableEventBus currentBus;
	private ResettableEventBus nextBus;
	private IsWidget currentWidget;

	/**
	 * constructor
	 *
	 * @param mapper            maps Places to Activities like ActivityManager does
	 * @param eventBus          our view of the event router
	 * @param display           our view of the display device
	 * @param linkifier         we need this for the debug mode that audits all links on the page
	 * @param progressIndicator an implementation of the IsProgressIndicator interface
	 * @param timerFactory      the timer factory for the progress indicator timer
	 * @param debugMode         whether to run the linkifier's debug audit and cleanup after stopping an activity
	 */
	public NoFlickerActivityManager(ActivityMapper mapper, EventBus eventBus, AcceptsOneWidget display, IHtmlLinkifier linkifier,
	                                IsProgressIndicator progressIndicator, ITimerFactory timerFactory, boolean debugMode) {
		this.mapper = mapper;
		this.eventBus = eventBus;
		this.display = display;
		this.linkifier = linkifier;
		this.progressIndicator = progressIndicator;
		this.timerFactory = timerFactory;
		this.debugMode = debugMode;
		progressIndicator.setAnimationDelayMillis(0); // the delay is provided by our scheduled timer, so no delay in the indicator itself
	}

	private void logState() {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest(
					"currentActivity = " + currentActivity + '\n' +
							"nextActivity = " + nextActivity + '\n' +
							"currentBus = " + currentBus + '\n' +
							"nextBus = " + nextBus + '\n'
			);
		}
	}

	/**
	 * start listening to the event bus
	 */
	public void start() {
		LOGGER.finest("Entering start");
		// Removing first means repeated start calls never register the handlers twice.
		handlerRegistration.removeHandler();
		handlerRegistration.add(eventBus.addHandler(PlaceChangeEvent.TYPE, this));
		handlerRegistration.add(eventBus.addHandler(PlaceChangeRequestEvent.TYPE, this));
		LOGGER.finest("Exiting start");
	}

	/**
	 * stop listening to the event bus
	 */
	public void stop() {
		LOGGER.finest("Entering stop");
		logState();
		handlerRegistration.removeHandler();
		LOGGER.finest("Exiting stop");
	}

	@Override
	public void onPlaceChangeRequest(PlaceChangeRequestEvent event) {
		LOGGER.finest("Entering onPlaceChangeRequest(" + event.toDebugString() + ")");
		logState();
		if (currentActivity != null) {
			LOGGER.finest("Calling " + currentActivity + ".mayStop()");
			String message = currentActivity.mayStop();
			LOGGER.finest(currentActivity + ".mayStop() returned " + message);
			// Only the current activity is asked. A next activity still loading can never block
			// navigation.
			event.setWarning(message);
		}
		LOGGER.finest("Exiting onPlaceChangeRequest(" + event.toDebugString() + ")");
	}

	@Override
	public void onPlaceChange(PlaceChangeEvent event) {
		LOGGER.finest("Entering onPlaceChangeRequest(" + event.toDebugString() + ")");
		logState();
		Activity newNextActivity = mapper.getActivity(event.getNewPlace());
		LOGGER.finest("Mapper returned activity " + newNextActivity);
		UmbrellaExceptionBuilder exceptionHandler = new UmbrellaExceptionBuilder();
		if (nextActivity != null) {
			LOGGER.finest("Already working on loading a next activity (" + nextActivity + ")");
			// An equal activity is already loading, for example an ActivityDelegate for an equal
			// place, so nothing is cancelled or restarted.
			if (nextActivity.equals(newNextActivity)) {
				LOGGER.warning("Asked for next activity again? Ignoring.");
				return;
			} else {
				LOGGER.warning("Asked for new next activity before finished loading old next activity!");
				LOGGER.finest("Canceling loading old next activity");
				// Handlers are removed before and after onCancel, as stopCurrentActivity does, so
				// the cancelled activity receives no more events.
				nextBus.removeHandlers();
				try {
					nextActivity.onCancel();
				} catch (Throwable tbl) {
					LOGGER.log(Level.WARNING, "Cancelling old next activity throw error", tbl);
					exceptionHandler.add(tbl);
				}
				nextBus.removeHandlers();
				if (currentWidget != null) {
					// old next activity never finished, restore last widget
					display.setWidget(currentWidget);
				}
				nextActivity = null;
				nextBus = null;
				logState();
			}
		}
		// If the new activity equals the current one, nothing starts. Any pending next activity
		// was already cancelled, so the current view simply stays.
		if (newNextActivity == null) {
			LOGGER.finest("No activity for the new place - stopping current activity");
			stopCurrentActivity(exceptionHandler);
			display.setWidget(null);
			currentWidget = null;
		} else if (currentActivity == null || !currentActivity.equals(newNextActivity)) {
			LOGGER.finest("Switching to new next activity");
			nextActivity = newNextActivity;
			nextBus = new ResettableEventBus(eventBus);

			// The panel remembers which activity it serves, so calls from an activity that is no
			// longer next are ignored.
			GuardedProgressPanel nextPanel = new GuardedProgressPanel(newNextActivity);
			boolean preStop;
			// Same place class for delegates, or same activity class otherwise, is taken to mean a
			// possibly shared view instance. The old activity is stopped and the display cleared
			// first so it cannot act on a view the new one reuses.
			if (currentActivity instanceof ActivityDelegate && newNextActivity instanceof ActivityDelegate) {
				Place currentPlace = ((ActivityDelegate) currentActivity).getPlace();
				Place newPlace = ((ActivityDelegate) newNextActivity).getPlace();
				preStop = currentPlace.getClass().equals(newPlace.getClass());
			} else {
				preStop = currentActivity != null && currentActivity.getClass().equals(newNextActivity.getClass());
			}
			if (preStop) {
				LOGGER.fine("Pre-stopping current activity in case it shares view instance with the new activity");
				stopCurrentActivity(exceptionHandler);
				display.setWidget(null);
			}
			LOGGER.finest("Starting next activity");
			// Scheduled before start so an activity that never calls setWidget still shows the
			// indicator after 500 ms.
			nextPanel.startProgressIndicatorTimer();
			try {
				// A failing start is only recorded. nextActivity stays set, so a later setWidget
				// can still complete the switch.
				nextActivity.start(nextPanel, nextBus);
			} catch (Throwable tbl) {
				LOGGER.log(Level.WARNING, "nextActivity.start() threw an error", tbl);
				exceptionHandler.add(tbl);
			}
		}
		try {
			if (!exceptionHandler.isEmpty()) {
				LOGGER.warning("onPlaceChangeRequest had some errors - throwing");
			}
			// Errors from cancelling, pre-stopping and starting are thrown together, after all
			// state changes are done.
			exceptionHandler.throwIfNotEmpty();
		}
		finally {
			LOGGER.finest("Exiting onPlaceChangeRequest(" + event.toDebugString() + ")");
		}

	}

	/**
	 * Always clears currentActivity and currentBus, even when no activity was running. The debug
	 * audit runs only after the old activity has stopped.
	 */
	private void stopCurrentActivity(UmbrellaExceptionBuilder exceptionHandler) {
		LOGGER.finest("Entering stopCurrentActivity(" + exceptionHandler + ")");
		if (currentActivity != null) {
			LOGGER.finest("Stopping current activity");
			currentBus.removeHandlers();
			try {
				currentActivity.onStop();
			} catch (Throwable tbl) {
				LOGGER.log(Level.WARNING, "currentActivity.stop() threw an error", tbl);
				exceptionHandler.add(tbl);
			}
			currentBus.removeHandlers();
			if (debugMode) {
				linkifier.debugAuditAndCleanup();
			}
		}
		currentActivity = null;
		currentBus = null;
		LOGGER.finest("Exiting stopCurrentActivity(" + exceptionHandler + ")");
	}

	private class GuardedProgressPanel implements AcceptsOneWidget {
		private final Activity newNextActivity;
		private ITimer progressIndicatorTimer;

		public GuardedProgressPanel(Activity newNextActivity) {
			this.newNextActivity = newNextActivity;
			this.progressIndicatorTimer = timerFactory.create(new Runnable() {
				@Override
				public void run() {
					LOGGER.finest("Progress indicator timer expired");
					logState();
					// A timer firing after its activity was cancelled or replaced must not cover
					// the display.
					if (!GuardedProgressPanel.this.newNextActivity.equals(nextActivity)) {
						LOGGER.warning("newNextActivity is no longer the nextActivity - ignoring progress indicator timer");
						return;
					}
					display.setWidget(progressIndicator);
				}
			});
		}

		public void startProgressIndicatorTimer() {
			progressIndicatorTimer.schedule(PROGRESS_TIMEOUT_MILLIS);
		}

		@Override
		public void setWidget(IsWidget w) {
			LOGGER.finest("Entering GuardedProgressPanel.setWidget(" + WebClientUtils.toDebugString(w) + ")");
			logState();
			// An activity that is already current may set widgets again; these go straight to the
			// display without any switch.
			if (newNextActivity.equals(currentActivity)) {
				LOGGER.finest("activity already set widget - setting it again");
				display.setWidget(w);
				currentWidget = w;
				return;
			}
			// Late calls from a cancelled activity are dropped so they cannot replace the newer
			// activity's view.
			if (!newNextActivity.equals(nextActivity)) {
				LOGGER.warning("newNextActivity is not the nextActivity! ignoring call to setWidget(...)");
				return;
			}
			progressIndicatorTimer.cancel();

			// The new widget is shown before the old activity stops, so the screen never goes
			// blank between them. This also replaces the progress indicator if it was showing.
			display.setWidget(w);
			UmbrellaExceptionBuilder exceptionHandler = new UmbrellaExceptionBuilder();
			stopCurrentActivity(exceptionHandler);
			LOGGER.finest("Replacing current activity with next activity");
			logState();
			currentActivity = nextActivity;
			currentWidget = w;
			currentBus = nextBus;
			nextActivity = null;
			nextBus = null;
			logState();
			try {
				if (!exceptionHandler.isEmpty()) {
					LOGGER.warning("setWidget(...) caught some errors - throwing");
				}
				// Errors from stopping the old activity surface only after the switch is complete.
				exceptionHandler.throwIfNotEmpty();
			}
			finally {
				LOGGER.finest("Exiting GuardedProgressPanel.setWidget(" + WebClientUtils.toDebugString(w) + ")");
			}
		}
	}
}
