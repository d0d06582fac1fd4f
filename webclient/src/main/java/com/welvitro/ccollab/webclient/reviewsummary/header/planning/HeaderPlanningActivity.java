/*
 * Header version of the planning activity. It adds no behaviour of its own and passes its view,
 * the async API, the error handler and the per-review refresh context straight to
 * PlanningActivityCommon.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.planning;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.planning.PlanningActivityCommon;

public class HeaderPlanningActivity extends PlanningActivityCommon {

  /**
   * Assisted-injection factory: callers supply only the refresh context, and Guice fills in the
   * remaining constructor arguments.
   */
  public interface HeaderPlanningActivityFactory {
    HeaderPlanningActivity create(IModelRefreshContext<? extends IUnversionedReviewSummary> context);
  }

  @Inject
  public HeaderPlanningActivity(final IHeaderPlanningView view,
                                final IUnversionedClientApiAsync api,
                                final IErrorHandler callbackFactory,
                                @Assisted final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
    super(view, api, callbackFactory, context);
  }
}
