package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.webclient.common.IHasDebugName;

/**
 * init builds the state that setValue relies on. On stop, reset comes before setPresenter(null).
 */
public interface IReviewedView extends IsWidget, IHasDebugName {

	/**
	 * Set a presenter for this view
	 */
	void setPresenter(AbstractReviewedActivity presenter);

	/**
	 * Sets the view to have the given activity type.
	 */
	void setValue(ActivityType activityType);

	/**
	 * Initialize the activity buttons and update the button of the given activity type
	 * @param activityType the activity type whose button is updated
	 * @param isEnabled is the button enabled or not
	 * @param tooltip the button tooltip
	 */
	void init(ActivityType activityType, boolean isEnabled, String tooltip);

	/**
	 * Allows the presenter to indicate whether or not it is allowed for the user to change the review's approve state. The state
	 * is used by the view to display a little explanation of why. Note this *doesn't* indicate anything about whether the user has
	 * a particular Approve state - it's only used to indicate the ability (or lack thereof) to make changes to their state
	 *
	 * @param whyNotAllowedToFinish If non-null, this indicates that it isn't allowed for the user to change their state
	 * and this is why.
	 */
	void setApproveEnabled(String whyNotAllowedToFinish);

	/**
	 * Sets the label on the currently selected state button. This is either a static label like "Waiting for participant activities"
	 * or a list of users that are being waited on.
	 */
	void setApproveLabel(String explanation);

	/**
	 * Companion to setApproveLabel. The abstract base ignores both arguments.
	 */
	void setApproveButtonText(String text, boolean hasDefects);

	/**
	 * Reset view onStop
	 */
	void reset();

	/**
	 * After changing the activity, the change activity button doesn't update its title...
	 * So views that allow changing activity should tell us when this is necessary
	 */
	void resetChangeActivityButtonTitle();
}
