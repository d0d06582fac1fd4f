/*
 * Actions the view calls from its links and dialogs; isChatMessageAllowed decides whether the pull
 * request message is posted as a comment.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.overview;

import java.util.ArrayList;

public interface IActionsActivity
{
  void doCopyReview();

  void deleteReview();

  void cancelReview();

  void unCancelReview();

  void reopenReview();

  void rejectReview(String rejectReason);

  void checkAndCancel();

  void checkAndDelete();

  void checkAndReject();

  void createComment(String comment);

  ArrayList<String> getValidRejectReasons();

  boolean isChatMessageAllowed();

  String getDefectsLabel();
}
