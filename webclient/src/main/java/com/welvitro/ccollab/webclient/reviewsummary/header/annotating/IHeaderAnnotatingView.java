/*
 * Gives the header its own view type for the shared annotating view contract, adding no methods.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.annotating;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.annotating.IAnnotatingViewCommon;

public interface IHeaderAnnotatingView extends IAnnotatingViewCommon
{
}
