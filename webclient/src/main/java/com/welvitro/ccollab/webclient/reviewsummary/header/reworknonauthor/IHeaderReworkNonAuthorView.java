/*
 * Header view contract for this activity; it adds nothing to the shared view.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reworknonauthor.IReworkNonAuthorViewCommon;

public interface IHeaderReworkNonAuthorView extends IReworkNonAuthorViewCommon {
}
