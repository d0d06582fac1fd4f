/*
 * Callback for switching the shown activity to the given ActivityType.
 */
package com.welvitro.ccollab.webclient.reviewsummary.nextsteps;

import com.welvitro.ccollab.datamodel.client.ActivityType;

public interface IChangeActivity {
  void changeActivity(ActivityType activityType);
}
