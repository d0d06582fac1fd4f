/*
 * Empty marker interface with no methods.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed;

public interface IReviewed {
}
