/*
 * Presenter for binary file diffs. On start it builds a version content link and an external diff
 * link from the model's ids and hands both to the view. On stop it resets the view.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.binary;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.ImageReturnType;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;

public class BinaryDiffActivity extends AbstractDiffActivity<IBinaryDiffModel, IBinaryDiffView, BinaryDiffActivity> {

  @Inject
  public BinaryDiffActivity(IBinaryDiffView view, ILocalSettingsFactory localSettingsFactory) {
    super(view, localSettingsFactory);
  }

  @Override
  public void start(EventBus eventBus, IModelRefreshContext<? extends IBinaryDiffModel> context) {
    super.start(eventBus, context);
    // The content URL requests the current version as binary; the external diff URL pairs the
    // current version with the before version.
    int reviewId = model.getFile().getReviewId();
    int versionId = model.getVersion().getId();
    int beforeVersionId = model.getBeforeVersion().getId();
    view.setUrls(
        LegacyUIPlace.getVersionContentUrl(reviewId, versionId, ImageReturnType.BINARY),
        LegacyUIPlace.getExternalDiffUrl(reviewId, versionId, beforeVersionId)
    );
  }

  @Override
  public void onStop(IModelRefreshContext<? extends IBinaryDiffModel> context) {
    super.onStop(context);
    // The view is a singleton, so its frame is cleared here before another activity uses it.
    view.reset();
  }

}
