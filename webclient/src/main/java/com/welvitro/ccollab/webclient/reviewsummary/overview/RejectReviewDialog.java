/*
 * Builds a modal dialog that offers the presenter's valid reject reasons in a list under a
 * confirmation question, with the pull-request state message appended when there is one. On OK the
 * dialog hides itself, posts that same message as a comment when chat is allowed, and then rejects
 * the review with the chosen reason.
 */
package com.welvitro.ccollab.webclient.reviewsummary.overview;

import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.reviewsummary.common.PullRequestStateHelper;
import com.welvitro.ccollab.webclient.reviewsummary.common.overview.ActionsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.common.overview.IActionsActivity;

/**
 * Asks for the reason to reject a review, among those its template allows, and rejects it. The
 * state of the review's pull request, where it has one, is shown too and, where chat is allowed,
 * posted as a comment.
 */
public class RejectReviewDialog extends StandardDialog
{
  private final IActionsActivity presenter;
  /**
   * Computed once in the constructor and reused in performOk, so any comment that gets posted is
   * exactly the text the user was shown.
   */
  private final String pullRequestMessage;
  private final ListBox reasons = new ListBox();

  public RejectReviewDialog(IActionsActivity presenter, IPullRequestInfo pullRequestInfo)
  {
    this.presenter = presenter;
    this.pullRequestMessage = PullRequestStateHelper.getPullRequestStateMessageForCancel(pullRequestInfo);

    setText(ActionsViewImpl.REJECT_REVIEW_TITLE);
    String message = "Are you sure you want to reject this Review? Please choose the reason:";
    if (!pullRequestMessage.isEmpty())
    {
      // The blank line comes out as two line breaks, because appendEscapedLines below turns every
      // "\n" into a break.
      message += "\n\n" + pullRequestMessage;
    }
    for (String reason : presenter.getValidRejectReasons())
    {
      reasons.addItem(reason);
    }

    FlowPanel content = new FlowPanel();
    // appendEscapedLines escapes the text, so a pull-request message is shown literally and never
    // read as markup.
    content.add(new HTML(new SafeHtmlBuilder().appendEscapedLines(message).toSafeHtml()));
    content.add(reasons);
    setWidget(content);
    getOkButton().setText("Reject");

    setModal(true);
    setGlassEnabled(true);
  }

  @Override
  protected void onEnsureDebugId(String baseID)
  {
    super.onEnsureDebugId(baseID);
    reasons.ensureDebugId(baseID + ".reasons");
  }

  @Override
  protected void performOk()
  {
    hide();
    if (presenter.isChatMessageAllowed() && !pullRequestMessage.isEmpty())
    {
      presenter.createComment(pullRequestMessage);
    }
    int selected = reasons.getSelectedIndex();
    // A single-select ListBox with items preselects the first one, so the index is -1 only when
    // the presenter offered no reasons; the empty string is then sent as the reason.
    presenter.rejectReview(selected < 0 ? "" : reasons.getValue(selected));
  }
}
