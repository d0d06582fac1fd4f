/*
 * Connects the header's annotating view to the shared annotating activity logic. That logic
 * receives the view, the unversioned client API, the error handler and the review-summary refresh
 * context. Instances come from the factory, so the caller supplies only the refresh context.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.annotating;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.annotating.AnnotatingActivityCommon;

public class HeaderAnnotatingActivity extends AnnotatingActivityCommon
{

   public interface HeaderAnnotatingActivityFactory {
      HeaderAnnotatingActivity create(IModelRefreshContext<? extends IUnversionedReviewSummary> modelRefreshContext);
   }

   @Inject
   public HeaderAnnotatingActivity(IHeaderAnnotatingView view,
                                   IUnversionedClientApiAsync unversionedClientApi,
                                   IErrorHandler errorHandler,
                                   @Assisted IModelRefreshContext<? extends IUnversionedReviewSummary> modelRefreshContext) {
      super(view, unversionedClientApi, errorHandler, modelRefreshContext);
   }

}
