/*
 * Fans the Activity lifecycle out to a fixed set of SubActivity objects that share one context. A
 * subclass's start must call startSubActivities, which stores the context and sets the running
 * flag that mayStop and onStop check; until then mayStop returns null and onStop does nothing.
 */
package com.welvitro.ccollab.webclient.activity;

import com.google.common.collect.Sets;
import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.web.bindery.event.shared.UmbrellaException;

import java.util.Set;

public abstract class AbstractCompositeActivity<C> implements Activity {
	private final Iterable<? extends SubActivity<C>> subActivities;

	private C context;
	private boolean running = false;

	public AbstractCompositeActivity(Iterable<? extends SubActivity<C>> subActivities) {
		this.subActivities = subActivities;
	}
	
	public String mayStop() {
		if (!running)
			return null;
		// Returns the first non-null warning in iteration order, so later sub-activities are not
		// asked once one objects.
		for (SubActivity<C> subActivity : subActivities) {
			String mayStop = subActivity.mayStop(context);
			if (mayStop != null)
				return mayStop;
		}
		return null;
	}

	public void onCancel() {		
	}

	public void onStop() {
		if (!running)
			return;
		// Every sub-activity gets onStop even if an earlier one throws; the failures are collected
		// and rethrown together as one UmbrellaException.
		Set<Throwable> caughtOnStop = Sets.newHashSet();
		for (SubActivity<C> subActivity : subActivities) {
			try {
				subActivity.onStop(context);
			} catch (Exception e) {
				caughtOnStop.add(e);
			}
		}
		if (!caughtOnStop.isEmpty())
			throw new UmbrellaException(caughtOnStop);
	}

	public void startSubActivities(EventBus eventBus, C context) {
		this.context = context;
		running = true;
		Set<Throwable> caughtOnStart = Sets.newHashSet();
		for (SubActivity<C> subActivity : subActivities) {
			try {
				subActivity.start(eventBus, this.context);
			} catch (Exception e) {
				caughtOnStart.add(e);
			}
		}
		if (!caughtOnStart.isEmpty())
			throw new UmbrellaException(caughtOnStart);
	}
}
