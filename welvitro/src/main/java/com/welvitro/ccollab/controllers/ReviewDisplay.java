package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.webframework.PermanentRedirectController;

import java.net.URI;

/**
 * Redirect page: sends a request carrying a <pre>reviewid</pre> parameter on to the review summary screen.
 */
@Deprecated
public class ReviewDisplay extends PermanentRedirectController {
  private Integer reviewId = null;

  /** Empty constructor; the review id is then read from the page state. */
  public ReviewDisplay() {
    this.reviewId = null;
  }

  /** Constructs a redirect to the given review. */
  public ReviewDisplay(int reviewId) {
    this.reviewId = reviewId;
  }

  @Override
  protected URI getRedirect() {
    // The page-state parameter is read only when the constructor gave no id; a missing parameter
    // yields -1.
    if (reviewId == null)
      reviewId = this.registerPageStateInteger("reviewid", -1);
    return WebUi.getReviewSummaryLink(reviewId);
  }
}
