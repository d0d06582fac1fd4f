/*
 * Groups several SubActivity objects behind one so they can be nested as a single member, and lets
 * members be added or removed while it runs. A non-null context marks it as started: start stores
 * the bus and context, onStop clears them, and add and remove use that to start or stop the member
 * at once.
 */
package com.welvitro.ccollab.webclient.activity;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.EventBus;
import com.welvitro.ccollab.webclient.common.UmbrellaExceptionBuilder;

import java.util.List;

public class CompositeSubActivity<C> implements SubActivity<C> {
	private final List<SubActivity<C>> subActivities = Lists.newArrayList();
	
	private EventBus eventBus;
	private C context;
	
	public void addSubActivity(SubActivity<C> subActivity) {
		subActivities.add(subActivity);
		if (context != null)
			subActivity.start(eventBus, context);
	}
	
	public void removeSubActivity(SubActivity<C> subActivity) {
		// Throws for an unknown member rather than ignoring it; the removed member is stopped with
		// the current context only while the composite is running.
		if (!subActivities.remove(subActivity))
			throw new IllegalArgumentException("SubActivity " + subActivity + " not found");
		if (context != null) {
			subActivity.onStop(context);
		}
	}
	
	@Override
	public void start(EventBus eventBus, C context) {
		this.eventBus = eventBus;
		this.context = context;

		UmbrellaExceptionBuilder builder = new UmbrellaExceptionBuilder();
		for (SubActivity<C> subActivity : subActivities) {
			try {
				subActivity.start(eventBus, this.context);
			} catch (Exception e) {
				builder.add(e);
			}
		}
		
		builder.throwIfNotEmpty();
	}

	@Override
	public String mayStop(C context) {
		for (SubActivity<C> subActivity : subActivities) {
			String mayStop = subActivity.mayStop(context);
			if (mayStop != null)
				return mayStop;
		}
		return null;
	}

	@Override
	public void onStop(C context) {
		// Fields are cleared first, so the loop passes the parameter; one member's failure does
		// not skip the rest.
		this.eventBus = null;
		this.context = null;
		
		UmbrellaExceptionBuilder builder = new UmbrellaExceptionBuilder();
		for (SubActivity<C> subActivity : subActivities) {
			try {
				subActivity.onStop(context);
			} catch (Exception e) {
				builder.add(e);
			}
		}
		
		builder.throwIfNotEmpty();
	}
}
