package com.welvitro.ccollab.webclient.activity;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.ResettableEventBus;
import com.google.gwt.event.shared.UmbrellaException;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Like ActivityDelegate, it allows to replace one Activity with another by delegating live views and event listeners
 * from the old to the new Activity.<br />
 * Note that this way the new Activity's <code>start(...)</code> method will be called with an instance of
 * AcceptsOneWidget other than the one passed on <code>start(...)</code> method call
 * <br />
 * <br />
 * When the wrapper's <code>start(...)</code> method is called, it stays in the starting state until the Activity it wraps
 * calls <code>display.setWidget(...)</code> and FORWARDS this call down to the AcceptOneWidget passed as the argument in
 * the wrapper's <code>start(...)</code> method<br />
 * The starting state is also left if this Activity's <code>onCancel()</code> or <code>onStop()</code> is called instead.
 */
public class ActivityWrapper<A extends Activity> implements Activity {
	/**
	 * STARTING lasts from start until the wrapped activity's first setWidget through PanelWrapper.
	 * STOPPED holds before start and after onCancel or onStop.
	 */
	private enum State { STARTING, STARTED, STOPPED }
	private State state = State.STOPPED;
	
	protected A delegate;

	private PanelWrapper panelWrapper = null;
	private EventBus eventBus;
	private ResettableEventBus resettableEventBus;

	@Override
	public String mayStop() {
		return delegate == null ? null : delegate.mayStop();
	}

	@Override
	public void onCancel() {
		state = State.STOPPED;
		if (delegate != null) {
			delegate.onCancel();
		}
	}

	@Override
	public void onStop() {
		state = State.STOPPED;
		if (delegate != null) {
			delegate.onStop();
		}
	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		this.eventBus = eventBus;
		// The delegate registers handlers on this resettable bus so changeDelegate can remove them
		// without touching the outer bus.
		this.resettableEventBus = new ResettableEventBus(eventBus);
		this.panelWrapper = new PanelWrapper(panel);
		
		state = State.STARTING;
		
		// With no delegate the wrapper stays STARTING until changeDelegate supplies one.
		if (delegate != null) {
			delegate.start(panelWrapper, this.resettableEventBus);
		}
	}

	/**
	 * While running, a starting delegate is cancelled and a started one is stopped. The new
	 * delegate is then started on the same outer panel and bus. When stopped, the delegate is only
	 * swapped.
	 */
	public void changeDelegate(A newDelegate) {
		State currentState = state;
		
		Throwable caughtOnStop = null;
		Throwable caughtOnStart = null;
		
		switch (state) {
			case STARTING:
				try {
					onCancel();
				} finally {
					resettableEventBus.removeHandlers();
				}
				break;
			case STARTED:
				// Removing handlers before onStop keeps events fired during stopping from reaching
				// the old delegate. Removing them again in finally clears any handlers onStop
				// added.
				resettableEventBus.removeHandlers();
				try {
					onStop();
				} catch (Throwable t) {
					caughtOnStop = t;
				} finally {
					resettableEventBus.removeHandlers();
				}
				break;
		}
		
		delegate = newDelegate;

		if (currentState == State.STARTING || currentState == State.STARTED) {
			try {
				// start sets the state back to STARTING, so the new delegate must call setWidget
				// before the wrapper counts as STARTED again.
				start(panelWrapper.delegate, eventBus);
			} catch (Throwable t) {
				caughtOnStart = t;
			}
		}
		
		// Both steps run even if stopping throws; the stop failure comes before the start failure
		// among the causes.
		if (caughtOnStart != null || caughtOnStop != null) {
			Set<Throwable> causes = new LinkedHashSet<Throwable>();
			if (caughtOnStop != null) {
				causes.add(caughtOnStop);
			}
			if (caughtOnStart != null) {
				causes.add(caughtOnStart);
			}
			throw new UmbrellaException(causes);
		}
	}

	public A getDelegate() {
		return delegate;
	}
	
	private class PanelWrapper implements AcceptsOneWidget {
		final AcceptsOneWidget delegate;

		private PanelWrapper(AcceptsOneWidget panel) {
			this.delegate = panel;
		}

		@Override
		public void setWidget(IsWidget w) {
			delegate.setWidget(w);
			
			if (state == State.STARTING) {
				state = State.STARTED;
			}
		}
	}
	
	public static <A extends Activity> ActivityWrapper<A> create() {
		return new ActivityWrapper<A>();
	}
}
