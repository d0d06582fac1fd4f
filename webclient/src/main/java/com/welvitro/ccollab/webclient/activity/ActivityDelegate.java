package com.welvitro.ccollab.webclient.activity;

import com.google.common.base.Objects;
import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.ui.AcceptsOneWidget;

import java.util.ArrayList;
import java.util.List;

/**
 *	The turn you activity into the ActivityDelegate if you need to change activity instance that was passed by ActivityMapper#getActivity(Place)
 *	method. After you constructed ActivityDelegate you can set the real instance by calling #initDelegate. ActivityDelegate will pass all 
 *	calls from ActivityManager to the new delegate.
 */
public class ActivityDelegate implements Activity {
	private final Place place;

	private Activity delegate;
	private final List<DelegateCall> pendingCalls = new ArrayList<DelegateCall>();
	
	public ActivityDelegate(Place place) {
		this.place = place;
	}

	/**
	 *	Return Place that was passed in constructor
	 */
	public Place getPlace() {		
		return place;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the place, so delegates for equal places are equal whatever
		// activity they wrap; activity managers comparing activities treat them as the same
		// activity.
		return obj instanceof ActivityDelegate && ((ActivityDelegate) obj).place.equals(place);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(place);
	}

	@Override
	public String mayStop() {
		// Until initDelegate is called this always returns null, so leaving the place is never
		// blocked.
		return delegate == null ? null : delegate.mayStop();
	}

	@Override
	public void onCancel() {
		delegateCall(new DelegateCall() {
			@Override
			public void apply() {
				delegate.onCancel();
			}
		});
	}

	@Override
	public void onStop() {
		delegateCall(new DelegateCall() {
			@Override
			public void apply() {
				delegate.onStop();
			}
		});
	}

	@Override
	public void start(final AcceptsOneWidget panel, final EventBus eventBus) {
		delegateCall(new DelegateCall() {
			@Override
			public void apply() {
				delegate.start(panel, eventBus);
			}
		});
	}
	
	/**
	 * Replays queued calls in arrival order, for example start then onStop. A second call replaces
	 * the delegate without replaying anything.
	 */
	public void initDelegate(Activity delegate) {
		this.delegate = delegate;
		for (DelegateCall call : pendingCalls)
			call.apply();
		pendingCalls.clear();
	}
	
	private void delegateCall(DelegateCall call) {
		// Calls made before a delegate exists are queued, not dropped.
		if (delegate == null)
			pendingCalls.add(call);
		else
			call.apply();
	}

	private interface DelegateCall {
		void apply();
	}
}
