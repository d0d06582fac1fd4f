/*
 * Header rework view contract: the shared rework view plus a setter for the defects label.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.rework;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.rework.IReworkViewCommon;

public interface IHeaderReworkView extends IReworkViewCommon {
	void setDefectsName(String defectsName);
}
