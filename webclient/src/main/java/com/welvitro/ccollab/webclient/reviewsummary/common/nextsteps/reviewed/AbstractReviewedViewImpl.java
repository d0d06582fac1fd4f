/*
 * Base view for the reviewed step, wrapping a ReviewActivityViewImpl of activity-type buttons. A
 * static bidirectional map, built once at class load, translates each ActivityType into its
 * ActivityTypeSpec. A click in the inner view comes back through changeActivity, is translated,
 * and goes to the presenter's changeCondition. init sets up the inner view with the presenter's
 * author role name and registers this view as the click target, so setPresenter must come first.
 * The approve-related methods are no-ops for subclasses to override.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.IChangeActivity;

public abstract class AbstractReviewedViewImpl extends Composite implements IReviewedView, IHasDebugName, IChangeActivity  {

	@UiField
	public ReviewActivityViewImpl reviewActivityViewImpl;
	
	protected AbstractReviewedActivity presenter;
	
	private static final String WAITING_STATUS_TEXT = "Waiting until: ";
	/**
	 * Shared by all instances; ImmutableBiMap rejects duplicate keys or values, so each
	 * ActivityType must map to a distinct spec or class initialisation fails.
	 */
	private static BiMap<ActivityType, ActivityTypeSpec> activityBiMap;
	static {
		initializeActivityBiMap();
	}
	
	private static void initializeActivityBiMap() {
		ImmutableBiMap.Builder<ActivityType, ActivityTypeSpec> atBuilder = ImmutableBiMap.builder();
		for (ActivityType activityType : ActivityType.values()) {
			// The visitor maps each of the four visit cases to the matching spec constant.
			ActivityTypeSpec button = activityType.accept(new ActivityType.IActivityTypeVisitor<ActivityTypeSpec>() {

				@Override
				public ActivityTypeSpec visitAny() {
					return ActivityTypeSpec.ANY;
				}

				@Override
				public ActivityTypeSpec visitAuthor() {
					return ActivityTypeSpec.AUTHOR;
				}

				@Override
				public ActivityTypeSpec visitFile() {
					return ActivityTypeSpec.FILE;
				}

				@Override
				public ActivityTypeSpec visitPoke() {
					return ActivityTypeSpec.POKE;
				}
				
			});
			atBuilder.put(activityType, button);
		}
		activityBiMap = atBuilder.build();
	}

	@Override
	public abstract String getDebugName();

	@Override
	public void changeActivity(ActivityType activityType) {
		// The map covers every ActivityType.values() entry, so a non-null type always finds a spec
		// here.
		ActivityTypeSpec activityTypeSpec = activityBiMap.get(activityType);
		presenter.changeCondition(activityTypeSpec);
	}

	@Override
	public void setPresenter(AbstractReviewedActivity presenter) {
		this.presenter = presenter;
	}

	@Override
	public void resetChangeActivityButtonTitle() {
		// Default implementation is no-op. Subclasses may override this as needed.
	}

	@Override
	public void setValue(ActivityType activityType) {
		reviewActivityViewImpl.selectRadioButtonByActivityType(activityType);
	}

	@Override
	public void reset() {
		reviewActivityViewImpl.reset();
	}

	@Override
	public void init(ActivityType activityType, boolean isEnabled, String tooltip) {
		// Dereferences presenter, so setPresenter must have been called; every call rebuilds the
		// inner button map and resets the button texts.
		reviewActivityViewImpl.initializeView(presenter.getAuthorRoleName());
		// Registers this view as the target for inner button clicks.
		reviewActivityViewImpl.setAbstractReviewedView(this);
		reviewActivityViewImpl.setButtonEnabled(activityType, isEnabled);
		reviewActivityViewImpl.setButtonTitle(activityType, tooltip);
	}

	protected void initializeWaitingLabel() {
		// The inner view puts this text before the selected button's label in setValue, so call
		// this before setValue.
		reviewActivityViewImpl.setWaitingForText(getWaitingStatusText());
	}

	/**
	 * Overridable hook for the waiting prefix.
	 */
	protected String getWaitingStatusText() {
		return WAITING_STATUS_TEXT;
	}

	@Override
	public void setApproveEnabled(String whyNotAllowedToFinish) {
		// Default implementation is no-op. Subclasses may override this as needed.
	}

	@Override
	public void setApproveLabel(String explanation) {
		// Default implementation is no-op. Subclasses may override this as needed.
	}

	@Override
	public void setApproveButtonText(String text, boolean hasDefects) {
		// Default implementation is no-op. Subclasses may override this as needed.
	}
	
	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);

		reviewActivityViewImpl.ensureDebugId(baseID + ".reviewActivityViewImpl");
	}
}
