/*
 * Declares what the header's presenter can set on its view: review number, title and phase, the
 * visibility of each review action, the reason each action is refused, the recent reviews list,
 * signature status and the active page. These come on top of the action and next-steps view
 * interfaces it extends, and HeaderViewImpl implements them all.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.INextStepsViewCommon;
import com.welvitro.ccollab.webclient.reviewsummary.common.overview.IActionView;

import java.util.Map;

public interface IHeaderView extends IActionView, INextStepsViewCommon {

  /**
   * Markup for a Font Awesome share icon, hidden from screen readers and padded 5px on the right.
   */
  String FA_SHARE_ICON = "<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>";

  void setReviewNumber(int number);

  void setReviewTitle(String title);

  void setPhase(Phase phase);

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

  /**
   * Keys are review ids and values the text shown for them. HeaderViewImpl skips the map's first
   * entry.
   */
  void setRecentReviewsPanelList(Map<Integer, String> recentReviewInfo);

  void setSignatureStatus(Phase phase, SignatureStatus status);

  void setDefaultAnchorActive();

  void refreshReviewTitleWidth();

}
