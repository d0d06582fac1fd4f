/*
 * Sets out how the actions presenter drives the action panel. The setters show or hide each action
 * link, give the reason an action is not allowed, and set the details and archive links. The show
 * methods open confirmations using pull request info fetched for closing.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.overview;

import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;

public interface IActionView
{
  void setDetailsUri(SafeUri uri);

  void setDetailsVisibility(boolean visible);

  void setDeleteVisibility(boolean visible);

  void setCancelVisibility(boolean visible);

  void setUnCancelVisibility(boolean visible);

  void setReopenVisibility(boolean visible);

  void setRejectVisibility(boolean visible);

  void setArchiveVisibility(boolean visible);

  void setWhyNotAllowedToCancel(String whyNot);

  void setWhyNotAllowedToUnCancel(String whyNot);

  void setWhyNotAllowedToReopen(String whyNot);

  void setWhyNotAllowedToReject(String whyNot);

  void setWhyNotAllowedToArchive(String whyNot);

  void setArchiveFileUrl(String attachmentUrl);

  void showCancelConfirmation(IPullRequestInfo pullRequestInfo);

  void showDeleteConfirmation(IPullRequestInfo pullRequestInfo);

  void showRejectConfirmation(IPullRequestInfo pullRequestInfo);

  /**
   * Used when the template defines reject reasons; showRejectConfirmation covers the case with
   * none.
   */
  void showRejectReviewDialog(IPullRequestInfo pullRequestInfo);

}
