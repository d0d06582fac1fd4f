/*
 * Restricts a standard GWT ActivityManager to places from one neighbourhood: place-change and
 * place-change-request events for any other place, or for a non-LocalPlace, are dropped instead of
 * reaching the superclass. The wrapped mapper receives places already cast to the local place
 * type.
 */
package com.welvitro.ccollab.webclient.activity;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.activity.shared.ActivityManager;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceChangeEvent;
import com.google.gwt.place.shared.PlaceChangeRequestEvent;

/**
 *	LocalActivityManager manages only nested with neighbourhood places, otherwise it does nothing with place events
 */
public class LocalActivityManager<LP extends LocalActivityManager.LocalPlace> extends ActivityManager {

	public interface LocalActivityMapper<L extends LocalPlace> {
		Activity getActivity(L place);
	}

	private final Object neighbourhood;

	public LocalActivityManager(final LocalActivityMapper<LP> mapper, EventBus eventBus, Object neighbourhood) {
		super(new ActivityMapper() {
			@Override
			public Activity getActivity(Place place) {
				return mapper.getActivity((LP) place);
			}
		}, eventBus);
		this.neighbourhood = neighbourhood;
	}

	private boolean isLocal(Place place) {
		// A place's neighbourhood must be non-null, since equals is called on it.
		return (place instanceof LocalPlace) && ((LocalPlace) place).getNeighbourhood().equals(neighbourhood);
	}

	@Override
	public void onPlaceChange(PlaceChangeEvent event) {
		Place newPlace = event.getNewPlace();
		if (isLocal(newPlace))
			super.onPlaceChange(event);
	}

	@Override
	public void onPlaceChangeRequest(PlaceChangeRequestEvent event) {
		Place newPlace = event.getNewPlace();
		// Filtering requests too means a non-local navigation never asks this manager's current
		// activity for a mayStop warning.
		if (isLocal(newPlace))
			super.onPlaceChangeRequest(event);
	}

	public abstract static class LocalPlace extends Place {

		/* callers should use equals() to compare neighbourhoods, not == */
		public abstract Object getNeighbourhood();
	}
}
